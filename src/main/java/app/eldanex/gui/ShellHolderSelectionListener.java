package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.swt.tabs.TabFolderManager;
import t3.utils.swt.tabs.TabItem;

/**
 * Re-selects the selected tab item of the active tab when the menu item is chosen.
 */
class ShellHolderSelectionListener extends SelectionAdapter {

    final ViewMenu viewMenu;

    ShellHolderSelectionListener(ViewMenu viewMenu) {
        this.viewMenu = viewMenu;
    }

    @Override
    public void widgetSelected(SelectionEvent selectionEvent) {
        // Assumes the supplier returns a TabFolderManager; any other type throws
        // ClassCastException.
        TabItem tabItem = viewMenu.activeTabSupplier.get().getSelectedItem();
        if (tabItem != null) {
            tabItem.dispose();
        }
    }
}
