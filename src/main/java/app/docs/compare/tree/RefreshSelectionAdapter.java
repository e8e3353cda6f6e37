/*
 * Selection listener that clears the controller's state and then refreshes, so each refresh starts
 * from the cleared state rather than the previous one.
 */
package app.docs.compare.tree;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class RefreshSelectionAdapter extends SelectionAdapter {

    final ComparisonController owner;


    RefreshSelectionAdapter( ComparisonController owner ) {
        this.owner = owner;
    }


    @Override
    public void widgetSelected( SelectionEvent event ) {
        owner.clearState();
        owner.refresh();
    }

}
