/*
 * Selection listener that calls expandTree on the toolbar owner's controller every time the widget
 * is selected, ignoring the event's details.
 */
package app.docs.compare.tree;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ExpandSelectionAdapter extends SelectionAdapter {

    final ToolbarActions owner;


    ExpandSelectionAdapter( ToolbarActions owner ) {
        this.owner = owner;
    }


    @Override
    public void widgetSelected( SelectionEvent event ) {
        owner.controller.expandTree();
    }

}
