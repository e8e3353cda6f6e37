/*
 * Guava predicate that keeps a diff row only when its type is among the controller's selected
 * kinds, read live on each call.
 */
package app.docs.compare.tree;

import com.google.common.base.Predicate;

import eldanex.compare.row.DiffRow;

class SelectedKindPredicate implements Predicate<DiffRow> {

    final ComparisonController owner;


    SelectedKindPredicate( ComparisonController owner ) {
        this.owner = owner;
    }


    @Override
    public boolean apply( DiffRow row ) {
        return owner.selectedKinds.contains( row.getType() );
    }

}
