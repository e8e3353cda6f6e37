/*
 * Selection listener that forwards every widget selection to the toolbar owner's controller as an
 * apply; nothing in the event is read.
 */
package app.docs.compare.tree;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ApplySelectionAdapter extends SelectionAdapter {

    final ToolbarActions owner;


    ApplySelectionAdapter( ToolbarActions owner ) {
        this.owner = owner;
    }


    @Override
    public void widgetSelected( SelectionEvent event ) {
        owner.controller.apply();
    }

}
