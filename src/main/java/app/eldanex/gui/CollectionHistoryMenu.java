/*
 * Adds an "Open Collection History" entry to a given menu and routes its selection to an
 * ItemSelectListener built from this object and the given collection detail node.
 */
package app.eldanex.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;

import t3.utils.gui.ActionMenuItem;
import t3.utils.connlist.CollectionDetailNode;

final class CollectionHistoryMenu {
    final AppWindow appWindow;

    CollectionHistoryMenu(AppWindow appWindow) {
        this.appWindow = appWindow;
    }
    
    void addHistoryItem(Menu menu, CollectionDetailNode cdn) {
        ActionMenuItem historyMenu = new ActionMenuItem(menu, SWT.NONE);
        historyMenu.setText("Open Collection History");
        historyMenu.reserveImageSpace();
        historyMenu.addSelectionListener(new ItemSelectListener(this, cdn));
    }
}
