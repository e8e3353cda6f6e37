/*
 * Calls the given ConnectionTreeBase's updateMenu every time the menu is shown, so the update runs
 * right before the menu appears.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;

class MenuShownListener extends MenuAdapter {

    final ConnectionTreeBase refresher;

    MenuShownListener(ConnectionTreeBase refresher) {
        this.refresher = refresher;
    }

    @Override
    public void menuShown(MenuEvent menuEvent) {
        refresher.updateMenu();
    }
}
