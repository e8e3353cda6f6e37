package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.swt.tabs.TabFolderManager;
import t3.utils.swt.tabs.TabItem;

/**
 * View > Close Tab (No Prompt): closes the selected tab item of the active tab without asking
 * about unsaved changes.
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
