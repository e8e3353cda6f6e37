/*
 * Selection listener that asks the toolbar owner's controller to expand the tree on each widget
 * selection; the event itself is not read.
 */
package app.docs.compare.tree;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ExpandAllSelectionAdapter extends SelectionAdapter {

    final ToolbarActions owner;


    ExpandAllSelectionAdapter( ToolbarActions owner ) {
        this.owner = owner;
    }


    @Override
    public void widgetSelected( SelectionEvent event ) {
        owner.controller.expandTree();
    }

}
