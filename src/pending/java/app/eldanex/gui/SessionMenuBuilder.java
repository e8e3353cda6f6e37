package app.eldanex.gui;

import org.eclipse.swt.widgets.Menu;

import t3.utils.commands.MenuCommandId;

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
        ConnectionOptions options = permissions.getOptionsProvider()
                .optionsOf(Selection.of(treeSelection.getSelectedData()));

        if (options.canCopyName) {
            menuBuilder.addCopyNameItem(menu, options);
        }
        if (options.canCopy) {
            MenuHelper.addCopyItem(menu,
                new PasteAction("Copy " + (options.multiple ? "&Indexes" : "&Index"), MenuCommandId.MAIN_MENU_INDEX_COPY, true,
                    treeSelection.searchHandler::copySelection));
            MenuHelper.addTrailingSeparator(menu);
        }
        if (options.canDrop) {
            MenuHelper.addConfiguredItem(menu,
                new MenuEntry("&Drop " + (options.multiple ? "Indexes" : "Index"), MenuCommandId.MAIN_MENU_INDEX_DROP, true,
                    appWindow.getTreeHelper()::dropIndexes));
        }
        if (options.canEditIndex) {
            MenuHelper.addConfiguredItem(menu,
                new MenuEntry("&Edit Index", MenuCommandId.MAIN_MENU_INDEX_EDIT, true,
                    appWindow.getTreeHelper()::editIndex));
            // Shows "Hide" when the selection can be hidden, otherwise "Unhide"; the same flag is
            // passed to choose the direction.
            MenuHelper.createActionItem(menu,
                options.canHide ? "&Hide Index" : "&Unhide Index",
                () -> appWindow.getTreeHelper().setIndexesHidden(options.canHide));
        }

        MenuHelper.addTrailingSeparator(menu);
    }

    void fillDatabaseMenu(Menu menu) {
        ConnectionOptions options = permissions.getOptionsProvider()
                .optionsOfWith(Selection.of(treeSelection.getSelectedData()),
                    treeSelection.clipboard);

        if (options.canAddIndex) {
            MenuHelper.createActionItem(menu, "Add Inde&x...", appWindow.getTreeHelper()::addIndex);
        }

        if (options.canPaste) {
            MenuHelper.addTrailingSeparator(menu);
            // The paste entry is shown whenever paste is allowed, but is enabled only while the
            // clipboard holds something.
            MenuHelper.addCopyItem(menu,
                new PasteAction("&Paste " + treeSelection.clipboard.toString(),
                    MenuCommandId.MAIN_MENU_DATABASE_PASTE_COLLECTIONS,
                    !treeSelection.clipboard.isEmpty(),
                    treeSelection::pasteCollections));
        }

        if (options.canRefresh) {
            MenuHelper.addTrailingSeparator(menu);
            MenuHelper.addRefreshItem(menu, treeSelection::refreshSelected);
        }
    }
}
