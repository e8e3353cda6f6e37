/*
 * Menu listener that switches the panel's table view to the Custom filter mode when its checkable
 * item becomes selected.
 */
package app.utils.docsview;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.gui.ActionMenuItem;

class CustomFilterListener extends SelectionAdapter {

    final SelectionPanel panel;

    CustomFilterListener(SelectionPanel dv) {
        panel = dv;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        ActionMenuItem but =
                (ActionMenuItem) e.getSource();
        // Unchecking the item also fires this event but changes nothing, so the earlier mode stays
        // until another item is chosen.
        if (but.getSelection()) {
            panel
                    .getTable()
                    .getTableView().setFilterMode(SortOrder.Custom);
        }
    }

}
