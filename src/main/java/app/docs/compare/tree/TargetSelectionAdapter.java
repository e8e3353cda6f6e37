/*
 * Selection listener that has the toolbar owner's controller switch to the target side on each
 * widget selection; the event details are unused.
 */
package app.docs.compare.tree;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.sync.Side;

class TargetSelectionAdapter extends SelectionAdapter {

    final ToolbarActions owner;


    TargetSelectionAdapter( ToolbarActions owner ) {
        this.owner = owner;
    }


    @Override
    public void widgetSelected( SelectionEvent event ) {
        owner.controller.switchSide( Side.TARGET );
    }

}
