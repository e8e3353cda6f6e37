/*
 * Pairs the View menu's events: opening refreshes item state through the owner, and closing
 * restores the ten listed items via MenuItems.restoreItems.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.widgets.MenuItem;

class ViewMenuListener extends MenuAdapter {
    final ViewMenu owner;

    ViewMenuListener(final ViewMenu owner) {
        this.owner = owner;
    }

    @Override
    public void menuShown(MenuEvent event) {
        owner.updateMenuState();
    }

    @Override
    public void menuHidden(MenuEvent event) {
        // Only the items in this array are restored when the menu closes.
        MenuItems.restoreItems(owner.viewMenu, new MenuItem[] {
                owner.refreshViewItem, 
                owner.treeViewItem,
                owner.tableViewItem, 
                owner.jsonViewItem, 
                owner.nextTabItem,
                owner.previousTabItem, 
                owner.closeTabItem, 
                owner.closeTabNoPromptItem,
                owner.historyManagerItem, 
                owner.globalToolbarItem });
    }
}
