/*
 * Opens a pop-up menu under a global tool bar item, with entries that call the app window's user
 * and role management.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolItem;

class UsersRolesMenuListener extends SelectionAdapter {

    final ToolItem toolItem;
    final GlobalToolBarController host;
    
    UsersRolesMenuListener(
        GlobalToolBarController host,
        ToolItem toolItem
    ) {
        this.host = host;
        this.toolItem = toolItem;
    }
    
    /**
     * Shows a drop-down menu with the users and roles entries below the tool item.
     */
    @Override
    public void widgetSelected ( SelectionEvent e ) {
        // A new Menu is built on every selection, parented on the host's tool bar, with each entry
        // added through host.addMenuItem.
        Menu menu = new Menu(host.toolBar);
        host.addMenuItem(
            menu,
            "Users",
            () -> GlobalToolBar.appWindow.openUserManagement() );
        host.addMenuItem(
            menu,
            "Roles",
            () -> GlobalToolBar.appWindow.openRoleManagement() );
        Rectangle bounds = toolItem.getBounds();
        // Tool item bounds are relative to the tool bar, so toDisplay converts them: the menu
        // aligns with the item's left edge, and its top sits at the item's height plus
        // MENU_Y_OFFSET.
        menu.setLocation( host.toolBar.toDisplay(
            bounds.x,
            bounds.height + GlobalToolBar.MENU_Y_OFFSET
        ));
        menu.setVisible( true );
    }
    
}
