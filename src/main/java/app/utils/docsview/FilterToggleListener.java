/*
 * Menu listener that applies one fixed SortOrder to whichever of the panel's tree or table views
 * is active when its item becomes selected.
 */
package app.utils.docsview;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.gui.ActionMenuItem;

class FilterToggleListener extends SelectionAdapter {

    final SortOrder filter;
    final SelectionPanel view;

    FilterToggleListener(SelectionPanel dv, SortOrder tMode) {
        view = dv;
        filter = tMode;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        ActionMenuItem but =
                (ActionMenuItem) e.getSource();
        if (but.getSelection()) {
            // The two checks are independent, so if both views report active, both get the mode;
            // deselecting the item does nothing.
            if (view.getTable().isTreeView()) {
                view.getTable()
                        .getTreeView().setFilterMode(filter);
            }
            if (view.getTable().isTableView()) {
                view.getTable().getTableView().setFilterMode(filter);
            }
        }
    }

}
