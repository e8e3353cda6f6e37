/*
 * Fills a context menu for whatever is selected in the connections sidebar. The selected data is
 * wrapped in a Selection, and the connection states turn it into a ConnectionOptions object whose
 * flags decide which items appear. The items are added in a fixed order: the IntelliShell item,
 * then Open Direct Connection with a separator, then the copy-name item with a separator.
 */
package app.eldanex.gui;

import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

final class ConnectionMenuBuilder {
    private final OpenConnectionsTreeView sidebar;
    private final AppWindow appWindow;
    private final ServiceLocator connectionContext;
    private final MainMenuBuilder menuActions;

    ConnectionMenuBuilder(OpenConnectionsTreeView sidebar, AppWindow appWindow,
            ServiceLocator connectionContext, MainMenuBuilder menuActions) {
        this.sidebar           = sidebar;
        this.appWindow         = appWindow;
        this.connectionContext = connectionContext;
        this.menuActions       = menuActions;
    }

    void populate(Menu menu) {
        Selection selection = Selection.of(sidebar.getSelectedData());
        ConnectionOptions opts =
                connectionContext
                        .getConnectionStates()
                        .createFeatureState(selection);

        if (opts.option03) {
            MenuItem item = menuActions.createIntelliShellItem(menu, "Open Direct Inte&lliShell");
            // createIntelliShellItem may return null; in that case no default item is set.
            if (item != null) {
                menu.setDefaultItem(item);
            }
        }
        if (opts.expandEnabled) {
            MenuHelper.createActionItem(menu, "Open Direct Connection",
                    appWindow.getTreeHelper()::openDirectConnection);
            MenuHelper.addTrailingSeparator(menu);
        }

        if (opts.option16) {
            menuActions.addCopyNameItem(menu, opts);
            MenuHelper.addTrailingSeparator(menu);
        }
    }
}
