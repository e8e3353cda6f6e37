/*
 * Builds the keyboard shortcut table for the connection tree. buildMenu creates one ShortcutTable
 * and binds each group of actions into it. Most bindings carry an enabledWhen check that runs each
 * time it is asked: it tests the class of the tree view's first selected item, then rebuilds a
 * ConnectionOptions from the current selection and history through the ServiceLocator's per-node
 * builders and reads one flag. Several actions are bound more than once for different node types.
 * Handlers go to the tree view's handlers or the window's tree helper.
 */
package app.eldanex.gui;

final class ShortcutsBuilder {

    private final OpenConnectionsTreeView model;
    private final AppWindow appWindow;
    private final ServiceLocator services;
    private final org.eclipse.jface.viewers.TreeViewer treeState;

    ShortcutsBuilder(OpenConnectionsTreeView model, AppWindow appWindow, ServiceLocator services, org.eclipse.jface.viewers.TreeViewer treeState) {
        this.model = model;
        this.appWindow = appWindow;
        this.services = services;
        this.treeState = treeState;
    }

    /**
     * Returns a new table on each call; nothing is cached, so two calls give two independent
     * tables.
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
     * The action is enabled only when the first selected item is of the entry's type and the
     * entry's enabled supplier returns true. The type test comes first and short-circuits, so the
     * state is built only for the matching kind of node.
     */
    private void bindMenuEntry(t3.utils.shortcuts.ShortcutTable table, MenuEntry entry) {
        table.bind(entry.getAction())
            .enabledWhen(() -> entry.getType().isInstance(model.getFirstSelected()) && entry.getEnabled().getAsBoolean())
            .handle(entry.getHandler());
    }

    /**
     * MAIN_MENU_COLLECTION_DROP is bound twice, for collections and views. Each binding uses its
     * own builder but the same option40 flag and the same dropCollection handler.
     */
    private void bindCollectionActions(t3.utils.shortcuts.ShortcutTable table) {
        bindMenuEntry(table, new MenuEntry(t3.utils.actions.MenuAction.MAIN_MENU_COLLECTION_DROP, t3.utils.connlist.CollectionNode.class,
                                           () -> services.getCollectionStates().buildCollectionState(Selection.of(model.getSelectedData()), model.history)
                                               .option40,
                                           appWindow.getTreeHelper()::dropCollection));
        bindMenuEntry(table, new MenuEntry(t3.utils.actions.MenuAction.MAIN_MENU_COLLECTION_DROP, t3.utils.connlist.ViewNode.class,
                                           () -> services.getCollectionStates().buildDocumentState(Selection.of(model.getSelectedData())).option40,
                                           appWindow.getTreeHelper()::dropCollection));
        bindMenuEntry(table, new MenuEntry(t3.utils.actions.MenuAction.MAIN_MENU_DATABASE_DROP, t3.utils.connlist.DatabaseNode.class,
                                           () -> services.getDatabaseStates().buildValueState(Selection.of(model.getSelectedData()), model.history)
                                               .option17,
                                           appWindow.getTreeHelper()::dropDatabase));
        // Uses the same showDocumentAction flag as the Drop Index item of the index context menu.
        bindMenuEntry(table, new MenuEntry(t3.utils.actions.MenuAction.MAIN_MENU_INDEX_DROP, t3.utils.connlist.IndexNode.class,
                                           () -> services.getIndexStates().buildStateForList(Selection.of(model.getSelectedData())).showDocumentAction,
                                           appWindow.getTreeHelper()::dropIndexes));
        // GridFS buckets are matched by InfoLabelItem here and read option40 from buildEditState.
        bindMenuEntry(table, new MenuEntry(t3.utils.actions.MenuAction.MAIN_MENU_GRIDFS_DROP, t3.utils.connlist.InfoLabelItem.class,
                                           () -> services.getCollectionStates().buildEditState(Selection.of(model.getSelectedData()), model.history)
                                               .option40,
                                           appWindow.getTreeHelper()::dropBuckets));
    }

    /**
     * Clear and refresh-all are bound without an enabledWhen check.
     */
    private void bindTreeActions(t3.utils.shortcuts.ShortcutTable table) {
        table.bind(t3.utils.actions.MenuAction.MAIN_MENU_COLLECTION_CLEAR).handle(() -> appWindow.getTreeHelper().clearCollection());
        table.bind(t3.utils.actions.MenuAction.CONNECTION_TREE_REFRESH_ALL).handle(model::refreshAll);
        table.bind(t3.utils.actions.MenuAction.CONNECTION_TREE_REFRESH_SELECTED_ITEM).handle(() -> {
            // The flags are tried in order and the first one set decides. connectionRefreshable
            // calls addSelected, option06 refreshes the selected database, and option07 or
            // option28 refresh the selected node; with none set the key does nothing.
            ConnectionOptions options = model.getLeftModel();
            if (options.connectionRefreshable) {
                model.addSelected();
            } else if (options.option06) {
                model.refreshSelectedDatabase();
            } else if (options.option07) {
                model.refreshSelectedNode();
            } else if (options.option28) {
                model.refreshSelectedNode();
            }
        });
    }

    /**
     * These copy shortcuts test instanceof directly instead of going through bindMenuEntry. The
     * three folder kinds read option11 from different folder-state methods: forStandardTab for
     * TablesNode, forQueryTab for BucketsNode and forTableTab for ViewsNode.
     */
    private void bindCopyActions(t3.utils.shortcuts.ShortcutTable table) {
        table.bind(t3.utils.actions.MenuAction.MAIN_MENU_DATABASE_COPY_DATABASES)
            .enabledWhen(() -> model.getFirstSelected() instanceof t3.utils.connlist.DatabaseNode
                               && services.getDatabaseStates().buildValueState(Selection.of(model.getSelectedData()), model.history).option12)
            .handle(model.dragHandler::copyDatabasesWithDialog);
        table.bind(t3.utils.actions.MenuAction.MAIN_MENU_COLLECTION_COPY)
            .enabledWhen(() -> model.getFirstSelected() instanceof t3.utils.connlist.folders.TablesNode
                               && services.getCollectionFolderStates().forStandardTab(Selection.of(model.getSelectedData()), model.history).option11)
            .handle(model.dragHandler::copyCollectionsFromDatabase);
        table.bind(t3.utils.actions.MenuAction.MAIN_MENU_GRIDFS_COPY)
            .enabledWhen(() -> model.getFirstSelected() instanceof t3.utils.connlist.folders.BucketsNode
                               && services.getCollectionFolderStates().forQueryTab(Selection.of(model.getSelectedData()), model.history).option11)
            .handle(model.dragHandler::copyBuckets);
        // MAIN_MENU_COLLECTION_COPY is bound again here for views folders, and three more times in
        // bindCopyEntries. Each binding's own type check decides which handler is enabled for the
        // first selected item.
        table.bind(t3.utils.actions.MenuAction.MAIN_MENU_COLLECTION_COPY)
            .enabledWhen(() -> model.getFirstSelected() instanceof t3.utils.connlist.folders.ViewsNode
                               && services.getCollectionFolderStates().forTableTab(Selection.of(model.getSelectedData()), model.history).option11)
            .handle(model.dragHandler::copyViews);
    }

    /**
     * Each single-node copy shortcut reads option11 from the builder for its node kind. Indexes
     * are the exception: they read showIndexHint, as the Copy Index menu item does.
     */
    private void bindCopyEntries(t3.utils.shortcuts.ShortcutTable table) {
        bindMenuEntry(table, new MenuEntry(t3.utils.actions.MenuAction.MAIN_MENU_COLLECTION_COPY, t3.utils.connlist.ProcedureNode.class,
                                           () -> services.getCollectionStates().buildImportState(Selection.of(model.getSelectedData())).option11,
                                           model.selectionHandler::copyProcedures));
        bindMenuEntry(table, new MenuEntry(t3.utils.actions.MenuAction.MAIN_MENU_COLLECTION_COPY, t3.utils.connlist.CollectionNode.class,
                                           () -> services.getCollectionStates().buildCollectionState(Selection.of(model.getSelectedData()), model.history)
                                               .option11,
                                           model.selectionHandler::copyCollections));
        bindMenuEntry(table, new MenuEntry(t3.utils.actions.MenuAction.MAIN_MENU_COLLECTION_COPY, t3.utils.connlist.ViewNode.class,
                                           () -> services.getCollectionStates().buildDocumentState(Selection.of(model.getSelectedData())).option11,
                                           model.selectionHandler::copyViews));
        bindMenuEntry(table, new MenuEntry(t3.utils.actions.MenuAction.MAIN_MENU_INDEX_COPY, t3.utils.connlist.IndexNode.class,
                                           () -> services.getIndexStates().buildStateForList(Selection.of(model.getSelectedData())).showIndexHint,
                                           model.searchHandler::copySelected));
        bindMenuEntry(table, new MenuEntry(t3.utils.actions.MenuAction.MAIN_MENU_GRIDFS_COPY, t3.utils.connlist.InfoLabelItem.class,
                                           () -> services.getCollectionStates().buildEditState(Selection.of(model.getSelectedData()), model.history)
                                               .option11,
                                           model.selectionHandler::copyBuckets));
    }

    /**
     * Bound without an enabledWhen check; the paste shortcut runs updateMenus and disconnect runs
     * refreshConnections.
     */
    private void bindPasteActions(t3.utils.shortcuts.ShortcutTable table) {
        table.bind(t3.utils.actions.MenuAction.CONNECTION_TREE_COPY_NAME).handle(model.groupHandler::copyNames);
        table.bind(t3.utils.actions.MenuAction.MAIN_MENU_DATABASE_PASTE_DATABASES).handle(model::updateMenus);
        table.bind(t3.utils.actions.MenuAction.CONNECTION_TREE_DISCONNECT).handle(model::refreshConnections);
    }

    /**
     * The boolean passed to TreeExpansion chooses one level (false) or the whole subtree (true).
     */
    private void bindExpandActions(t3.utils.shortcuts.ShortcutTable table) {
        table.bind(t3.utils.actions.MenuAction.GENERAL_EXPAND).handle(() -> t3.utils.ui.TreeExpansion.expand(treeState, false));
        table.bind(t3.utils.actions.MenuAction.GENERAL_EXPAND_RECURSIVELY).handle(() -> t3.utils.ui.TreeExpansion.expand(treeState, true));
        table.bind(t3.utils.actions.MenuAction.GENERAL_COLLAPSE).handle(() -> t3.utils.ui.TreeExpansion.collapse(treeState, false));
        table.bind(t3.utils.actions.MenuAction.GENERAL_COLLAPSE_RECURSIVELY).handle(() -> t3.utils.ui.TreeExpansion.collapse(treeState, true));
        // Edit index shares the mutableExtended flag with the Edit Index menu item and needs an
        // IndexNode as the first selected item.
        table.bind(t3.utils.actions.MenuAction.MAIN_MENU_INDEX_EDIT)
            .enabledWhen(() -> model.getFirstSelected() instanceof t3.utils.connlist.IndexNode
                               && services.getIndexStates().buildStateForList(Selection.of(model.getSelectedData())).mutableExtended)
            .handle(appWindow.getTreeHelper()::editIndex);
    }
}
