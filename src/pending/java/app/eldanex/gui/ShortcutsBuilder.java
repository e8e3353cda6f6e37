package app.eldanex.gui;

/**
 * Builds the shortcut table for the connection tree. Each binding's enablement is evaluated lazily
 * against the current selection.
 */
final class ShortcutsBuilder {

    private final OpenConnectionsTreeView model;
    private final AppWindow appWindow;
    private final ServiceLocator services;
    private final t3.utils.connlist.TreeState treeState;

    ShortcutsBuilder(OpenConnectionsTreeView model, AppWindow appWindow, ServiceLocator services, t3.utils.connlist.TreeState treeState) {
        this.model = model;
        this.appWindow = appWindow;
        this.services = services;
        this.treeState = treeState;
    }

    /**
     * Several actions are bound more than once with different node types or conditions. The
     * enablement check tells which binding applies to the selection.
     */
    t3.utils.shortcuts.ShortcutTable buildMenu() {
        t3.utils.shortcuts.ShortcutTable table = new t3.utils.shortcuts.ShortcutTable();
        bindCollectionActions(table);
        bindTreeActions(table);
        bindCopyActions(table);
        bindCopyEntries(table);
        bindPasteActions(table);
        bindExpandActions(table);
        return table;
    }

    /**
     * A menu entry is enabled only when the first selected node is an instance of the entry's type
     * and its own condition holds.
     */
    private void bindMenuEntry(t3.utils.shortcuts.ShortcutTable table, MenuEntry entry) {
        table.bind(entry.getAction())
            .enabledWhen(() -> entry.getType().isInstance(model.getFirstSelected()) && entry.getEnabled().getAsBoolean())
            .handle(entry.getHandler());
    }

    private void bindCollectionActions(t3.utils.shortcuts.ShortcutTable table) {
        // The same drop action is bound for collection and view nodes; the node type check
        // separates them.
        bindMenuEntry(table, new MenuEntry(t3.utils.actions.MenuAction.MAIN_MENU_COLLECTION_DROP, t3.utils.connlist.CollectionNode.class,
                                           () -> services.getCollectionRules().getCollectionOptions(Selection.of(model.getSelectedData()), model.history)
                                               .canDrop,
                                           appWindow.getTreeHelper()::dropOnCollection));
        bindMenuEntry(table, new MenuEntry(t3.utils.actions.MenuAction.MAIN_MENU_COLLECTION_DROP, t3.utils.connlist.ViewNode.class,
                                           () -> services.getCollectionRules().getViewOptions(Selection.of(model.getSelectedData())).canDrop,
                                           appWindow.getTreeHelper()::dropOnView));
        bindMenuEntry(table, new MenuEntry(t3.utils.actions.MenuAction.MAIN_MENU_DATABASE_DROP, t3.utils.connlist.DatabaseNode.class,
                                           () -> services.getDatabaseRules().getDatabaseOptions(Selection.of(model.getSelectedData()), model.history)
                                               .canDrop,
                                           appWindow.getTreeHelper()::dropOnDatabase));
        bindMenuEntry(table, new MenuEntry(t3.utils.actions.MenuAction.MAIN_MENU_INDEX_DROP, t3.utils.connlist.IndexNode.class,
                                           () -> services.getIndexRules().getIndexOptions(Selection.of(model.getSelectedData())).canDrop,
                                           appWindow.getTreeHelper()::dropOnIndex));
        bindMenuEntry(table, new MenuEntry(t3.utils.actions.MenuAction.MAIN_MENU_GRIDFS_DROP, t3.utils.connlist.InfoLabelItem.class,
                                           () -> services.getCollectionRules().getGridFsOptions(Selection.of(model.getSelectedData()), model.history)
                                               .canDrop,
                                           appWindow.getTreeHelper()::dropOnGridFs));
    }

    private void bindTreeActions(t3.utils.shortcuts.ShortcutTable table) {
        table.bind(t3.utils.actions.MenuAction.MAIN_MENU_COLLECTION_CLEAR).handle(model::refreshConnection);
        table.bind(t3.utils.actions.MenuAction.CONNECTION_TREE_REFRESH_ALL).handle(model::deleteSelected);
        // Checks run from connection to view, so only the first matching selection kind is
        // handled.
        table.bind(t3.utils.actions.MenuAction.CONNECTION_TREE_REFRESH_SELECTED_ITEM).handle(() -> {
            ConnectionOptions options = model.getLeftModel();
            if (options.connectionSelected) {
                model.addSelected();
            } else if (options.databaseSelected) {
                model.refreshSelectedDatabase();
            } else if (options.collectionSelected) {
                model.refreshSelectedCollection();
            } else if (options.viewSelected) {
                model.refreshSelectedView();
            }
        });
    }

    /**
     * COLLECTION_COPY is bound here for both tables and views folders, separated by node type.
     */
    private void bindCopyActions(t3.utils.shortcuts.ShortcutTable table) {
        table.bind(t3.utils.actions.MenuAction.MAIN_MENU_DATABASE_COPY_DATABASES)
            .enabledWhen(() -> model.getFirstSelected() instanceof t3.utils.connlist.DatabaseNode
                               && services.getDatabaseRules().getDatabaseOptions(Selection.of(model.getSelectedData()), model.history).canCopyAll)
            .handle(model.dragHandler::copyDatabases);
        table.bind(t3.utils.actions.MenuAction.MAIN_MENU_COLLECTION_COPY)
            .enabledWhen(() -> model.getFirstSelected() instanceof t3.utils.connlist.groups.TablesNode
                               && services.getFolderRules().getCollectionCopyOptions(Selection.of(model.getSelectedData()), model.history).canCopy)
            .handle(model.dragHandler::copyTables);
        table.bind(t3.utils.actions.MenuAction.MAIN_MENU_GRIDFS_COPY)
            .enabledWhen(() -> model.getFirstSelected() instanceof t3.utils.connlist.groups.BucketsNode
                               && services.getFolderRules().getGridFsCopyOptions(Selection.of(model.getSelectedData()), model.history).canCopy)
            .handle(model.dragHandler::copyBuckets);
        table.bind(t3.utils.actions.MenuAction.MAIN_MENU_COLLECTION_COPY)
            .enabledWhen(() -> model.getFirstSelected() instanceof t3.utils.connlist.groups.ViewsNode
                               && services.getFolderRules().getViewCopyOptions(Selection.of(model.getSelectedData()), model.history).canCopy)
            .handle(model.dragHandler::copyViews);
    }

    private void bindCopyEntries(t3.utils.shortcuts.ShortcutTable table) {
        bindMenuEntry(table, new MenuEntry(t3.utils.actions.MenuAction.MAIN_MENU_COLLECTION_COPY, t3.utils.connlist.ProcedureNode.class,
                                           () -> services.getCollectionRules().getProcedureOptions(Selection.of(model.getSelectedData())).canCopy,
                                           model.selectionHandler::copyProcedure));
        bindMenuEntry(table, new MenuEntry(t3.utils.actions.MenuAction.MAIN_MENU_COLLECTION_COPY, t3.utils.connlist.CollectionNode.class,
                                           () -> services.getCollectionRules().getCollectionOptions(Selection.of(model.getSelectedData()), model.history)
                                               .canCopy,
                                           model.selectionHandler::copyCollection));
        bindMenuEntry(table, new MenuEntry(t3.utils.actions.MenuAction.MAIN_MENU_COLLECTION_COPY, t3.utils.connlist.ViewNode.class,
                                           () -> services.getCollectionRules().getViewOptions(Selection.of(model.getSelectedData())).canCopy,
                                           model.selectionHandler::copyView));
        bindMenuEntry(table, new MenuEntry(t3.utils.actions.MenuAction.MAIN_MENU_INDEX_COPY, t3.utils.connlist.IndexNode.class,
                                           () -> services.getIndexRules().getIndexOptions(Selection.of(model.getSelectedData())).canCopy,
                                           model.searchHandler::copyIndex));
        bindMenuEntry(table, new MenuEntry(t3.utils.actions.MenuAction.MAIN_MENU_GRIDFS_COPY, t3.utils.connlist.InfoLabelItem.class,
                                           () -> services.getCollectionRules().getGridFsOptions(Selection.of(model.getSelectedData()), model.history)
                                               .canCopy,
                                           model.selectionHandler::copyGridFs));
    }

    private void bindPasteActions(t3.utils.shortcuts.ShortcutTable table) {
        table.bind(t3.utils.actions.MenuAction.CONNECTION_TREE_COPY_NAME).handle(model.groupHandler::copyName);
        table.bind(t3.utils.actions.MenuAction.MAIN_MENU_DATABASE_PASTE_DATABASES).handle(model::updateMenus);
        table.bind(t3.utils.actions.MenuAction.CONNECTION_TREE_DISCONNECT).handle(model::refreshConnections);
    }

    /**
     * The expand and collapse shortcuts act on the shared tree state. The boolean argument selects
     * recursive operation.
     */
    private void bindExpandActions(t3.utils.shortcuts.ShortcutTable table) {
        table.bind(t3.utils.actions.MenuAction.GENERAL_EXPAND).handle(() -> t3.utils.ui.TreeExpansion.expand(treeState, false));
        table.bind(t3.utils.actions.MenuAction.GENERAL_EXPAND_RECURSIVELY).handle(() -> t3.utils.ui.TreeExpansion.expand(treeState, true));
        table.bind(t3.utils.actions.MenuAction.GENERAL_COLLAPSE).handle(() -> t3.utils.ui.TreeExpansion.collapse(treeState, false));
        table.bind(t3.utils.actions.MenuAction.GENERAL_COLLAPSE_RECURSIVELY).handle(() -> t3.utils.ui.TreeExpansion.collapse(treeState, true));
        table.bind(t3.utils.actions.MenuAction.MAIN_MENU_INDEX_EDIT)
            .enabledWhen(() -> model.getFirstSelected() instanceof t3.utils.connlist.IndexNode
                               && services.getIndexRules().getIndexOptions(Selection.of(model.getSelectedData())).canEdit)
            .handle(appWindow.getTreeHelper()::editIndex);
    }
}
