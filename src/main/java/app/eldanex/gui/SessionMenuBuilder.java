/*
 * Fills the connection tree's context menus for index and database nodes. Each fill method turns
 * the current tree selection into a ConnectionOptions through the ServiceLocator's index state
 * builder. It then adds only the items whose flags are set, wired to the tree view's handlers or
 * the window's tree helper. The flags are read once per fill, so the menu reflects the selection
 * at the moment it is built.
 */
package app.eldanex.gui;

import org.eclipse.swt.widgets.Menu;

import t3.utils.actions.MenuAction;

/**
 * Populates the context menu.
 */
final class SessionMenuBuilder {
    private final OpenConnectionsTreeView treeSelection;
    private final AppWindow appWindow;
    private final ServiceLocator permissions;
    private final MainMenuBuilder menuBuilder;

    SessionMenuBuilder(OpenConnectionsTreeView treeView,
                        AppWindow appWindow,
                        ServiceLocator serviceLocator,
                        MainMenuBuilder mainMenuBuilder) {
        this.treeSelection = treeView;
        this.appWindow = appWindow;
        this.permissions = serviceLocator;
        this.menuBuilder = mainMenuBuilder;
    }

    void fillIndexMenu(Menu menu) {
        ConnectionOptions options = permissions.getIndexStates()
                .buildStateForList(Selection.of(treeSelection.getSelectedData()));

        if (options.showDocumentManager) {
            menuBuilder.addCopyNameItem(menu, options);
        }
        // The label follows showReview: with it set the item reads "Copy Indexes", otherwise "Copy
        // Index". The same flag chooses the plural for the drop item below.
        if (options.showIndexHint) {
            MenuHelper.addCopyItem(menu,
                new ConfiguredMenuItem("Copy " + (options.showReview ? "&Indexes" : "&Index"), MenuAction.MAIN_MENU_INDEX_COPY, true,
                    treeSelection.searchHandler::copySelected));
            MenuHelper.addTrailingSeparator(menu);
        }
        if (options.showDocumentAction) {
            MenuHelper.addConfiguredItem(menu,
                new ConfiguredMenuItem("&Drop " + (options.showReview ? "Indexes" : "Index"), MenuAction.MAIN_MENU_INDEX_DROP, true,
                    appWindow.getTreeHelper()::dropIndexes));
        }
        // Edit and hide use the same mutableExtended flag as the edit-index shortcut in
        // ShortcutsBuilder, so keep the two in step.
        if (options.mutableExtended) {
            MenuHelper.addConfiguredItem(menu,
                new ConfiguredMenuItem("&Edit Index", MenuAction.MAIN_MENU_INDEX_EDIT, true,
                    appWindow.getTreeHelper()::editIndex));
            // The label and the argument both come from ocultable as captured at fill time: true
            // shows "Hide Index" and hides, false shows "Unhide Index" and unhides.
            MenuHelper.createActionItem(menu,
                options.ocultable ? "&Hide Index" : "&Unhide Index",
                () -> appWindow.getTreeHelper().setIndexesHidden(options.ocultable));
        }

        MenuHelper.addTrailingSeparator(menu);
    }

    void fillDatabaseMenu(Menu menu) {
        ConnectionOptions options = permissions.getIndexStates()
                .buildStateForSelection(Selection.of(treeSelection.getSelectedData()),
                    treeSelection.history);

        if (options.showDiscover) {
            MenuHelper.createActionItem(menu, "Add Inde&x...", appWindow.getTreeHelper()::addIndex);
        }

        if (options.showCompareCollections) {
            MenuHelper.addTrailingSeparator(menu);
            // The paste item's text includes the history's toString, and the item stays disabled
            // while the history is empty.
            MenuHelper.addCopyItem(menu,
                new ConfiguredMenuItem("&Paste " + treeSelection.history.toString(),
                    MenuAction.MAIN_MENU_DATABASE_PASTE_COLLECTIONS,
                    !treeSelection.history.isEmpty(),
                    treeSelection::updateMenus));
        }

        if (options.showTaskScheduler) {
            MenuHelper.addTrailingSeparator(menu);
            MenuHelper.addRefreshItem(menu, treeSelection::refreshSelectedNode);
        }
    }
}
