/*
 * Toolbar drop-down. Each click builds a new popup menu holding a Local Tasks entry plus the
 * builder's task entries, then shows it under the tool item.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolItem;

class LocalTasksMenuAdapter extends SelectionAdapter {

    final ToolItem toolItem;
    final GlobalToolBarController builder;

    LocalTasksMenuAdapter(GlobalToolBarController builder, ToolItem toolItem) {
        this.builder = builder;
        this.toolItem = toolItem;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        Menu menu = new Menu(builder.toolBar);
        builder.addMenuItem(menu, "Local Tasks", () -> GlobalToolBar.appWindow.openTasks());
        builder.addTasksMenuItem(menu);
        Rectangle bounds = toolItem.getBounds();
        // The menu is anchored at the item's left edge, at its height plus MENU_Y_OFFSET,
        // converted from toolbar to display coordinates.
        menu.setLocation(builder.toolBar.toDisplay(bounds.x, bounds.height + GlobalToolBar.MENU_Y_OFFSET));
        menu.setVisible(true);
    }
}
