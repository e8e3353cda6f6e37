/*
 * Selection listener that clears the controller's state, then expands to level zero with the
 * controller's selection as read after the clear.
 */
package app.docs.compare.tree;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ResetSelectionAdapter extends SelectionAdapter {

    final ComparisonController owner;


    ResetSelectionAdapter( ComparisonController owner ) {
        this.owner = owner;
    }


    @Override
    public void widgetSelected( SelectionEvent event ) {
        owner.clearState();
        owner.expand( 0, owner.selection );
    }

}
