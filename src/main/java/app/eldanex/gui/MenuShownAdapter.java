/*
 * Menu listener that recomputes item enablement each time the menu opens. Connection options come
 * from the tree's selection and history through the model's state computation. The server items
 * use the tree's left-model options instead, and every item handled here also requires an active
 * connection.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.widgets.Menu;

import app.utils.Feature;
import app.utils.PermissionChecker;
import t3.utils.gui.ActionMenuItem;
import t3.utils.swt.SwtUtils;

class MenuShownAdapter extends MenuAdapter {
    final ActionMenuItem copyValueItem;
    final Menu menu;
    final ActionMenuItem importItem;
    final ShellMenuBar owner;

    MenuShownAdapter(ShellMenuBar owner, ActionMenuItem copyValueItem, Menu menu, ActionMenuItem importItem) {
        this.owner = owner;
        this.copyValueItem = copyValueItem;
        this.menu = menu;
        this.importItem = importItem;
    }

    @Override
    public void menuShown(MenuEvent e) {
        OpenConnectionsTreeView view = owner.appWindow.getTreeView();
        Selection selection = Selection.of(view.getSelectedData());
        IndexCollection indexes = view.getHistory();
        ConnectionOptions options = view.getConnectionModel().getConnectionStates().computeState(selection, indexes);
        ConnectionOptions treeOptions = view.getLeftModel();
        boolean hasActive = owner.hasActiveConnection();
        copyValueItem.setEnabled(hasActive && options.option20);
        // Connection menus are refreshed only when the tree has items and something is selected;
        // otherwise they keep their previous state.
        if (view.getTree().getItems().length > 0 && view.getSelectedItems().length > 0) {
            owner.updateConnectionMenus(menu, view);
        }
        // Import additionally needs the SQL_IMPORT feature according to PermissionChecker.
        SwtUtils.setEnabled(importItem, hasActive && PermissionChecker.hasFeature(Feature.SQL_IMPORT));
        // The three server items share one condition: an active connection and option02 from the
        // tree's options.
        SwtUtils.setEnabled(owner.serverChartsItem, hasActive && treeOptions.option02);
        SwtUtils.setEnabled(owner.serverStatusItem, hasActive && treeOptions.option02);
        SwtUtils.setEnabled(owner.serverBuildInfoItem, hasActive && treeOptions.option02);
    }
}
