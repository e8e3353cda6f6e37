/*
 * Carries out the connection tree's menu commands on collections, views, indexes, validators,
 * databases and GridFS buckets. Most commands read the current tree selection through the
 * AppWindow's layout manager or tree view and resolve the selected data to a node type. They then
 * hand the work to the object from getMongoApp or to a new tab in the active tab folder. The
 * validator and view editor commands ask for a server version check first on an available
 * connection and stop when the user declines. The add, rename, clear and drop commands near the
 * end call the server directly through runOnServer, which reports failures in a dialog, and then
 * refresh the affected tree nodes.
 */
package app.eldanex.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import org.apache.commons.math3.util.Pair;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;

import t3.eldanex.gui.query.AggregationEditor;
import t3.eldanex.gui.dialogs.CollectionDialog;
import t3.eldanex.gui.dialogs.ValidatorDialog;
import t3.eldanex.gui.dialogs.ValidatorInfo;
import t3.eldanex.gui.gridfs.GridFsTab;
import t3.eldanex.gui.index.IndexManagerTab;
import t3.history.gui.HistoryTab;
import t3.history.store.errors.HistoryTabException;
import app.utils.Feature;
import app.utils.PermissionChecker;
import app.utils.connman.ConnectionMode;
import app.utils.connman.MongoServerConnection;
import app.utils.connman.ProgressTrackerDialog;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.gui.icons.IconKey;
import app.utils.connman.ConnectionSettings;
import app.utils.connman.ServerCommandFactory;
import t3.utils.connman.model.ServerEntry;
import t3.utils.gui.connection.CollectionPickerDialog;
import t3.utils.gui.connection.MessageDialogs;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.tabs.DTabFolder;
import t3.utils.swt.tabs.TabItem;
import t3.utils.logging.TelemetryReporter;
import t3.utils.connlist.InfoLabelItem;
import t3.utils.connlist.CollectionNode;
import t3.utils.connlist.ConnectionTreeNode;
import t3.utils.connlist.DatabaseNode;
import t3.utils.connlist.IndexNode;
import t3.utils.connlist.LazyLoader;
import t3.utils.connlist.ViewNode;
import t3.utils.connlist.folders.BucketsNode;
import t3.utils.connlist.folders.TablesNode;
import t3.utils.connlist.folders.ViewsNode;

/**
 * Collection/database/index level actions.
 *
 * <p>Handles opening/closing collections, views, validators, indexes, and
 * GridFS buckets, plus collection-history tabs and direct connections.
 */
final class CollectionTreeActions {
    /**
     * Source of the tree selection, tab folder and MongoApp that every command uses; set once in
     * the constructor.
     */
    private final AppWindow appWindow;

    /**
     * Creates the collection tree actions.
     *
     * @param appWindow the main application window owning the tree
     */
    CollectionTreeActions(AppWindow appWindow) {
        this.appWindow = appWindow;
    }

    /**
     * Opens only the first selected item, and only when ObjectOptionals accepts its data as a
     * CollectionNode; any other selection does nothing.
     */
    void openSelectedCollection() {
        TreeItem[] selectedItems = appWindow.getLayoutManager().getTreeView().getSelectedItems();
        if (hasNoItems(selectedItems)) return;

        Optional<CollectionNode> opt = ObjectOptionals.asOptionalOpenable(selectedItems[0].getData());
        opt.ifPresent(appWindow.getMongoApp()::openCollection);
    }

    void closeSelectedCollection() {
        TreeItem[] selectedItems = appWindow.getLayoutManager().getTreeView().getSelectedItems();
        if (hasNoItems(selectedItems)) return;

        Optional<ViewNode> opt = ObjectOptionals.asOptionalVisible(selectedItems[0].getData());
        // The queries are disposed through an ActionTarget built from the view's connection and
        // database name.
        opt.ifPresent(view -> ConnectionTreeUtils.disposeQueries(view, new ActionTarget(view.getConnection(), view.getDatabaseName())));
    }

    /**
     * Shared body of the edit, add and rebuild index commands: it finds or opens the index manager
     * tab for the first selected item and runs the action on it; when findOrOpenIndex returns null
     * nothing runs.
     */
    private void runOnSelected(Consumer<IndexManagerTab> action) {
        TreeItem[] selectedItems = appWindow.getLayoutManager().getTreeView().getSelectedItems();
        if (hasNoItems(selectedItems)) return;

        IndexManagerTab io = appWindow.findOrOpenIndex(selectedItems[0].getData());
        if (null != io) action.accept(io);
    }

    void editIndex() {
        runOnSelected(IndexManagerTab::onEditIndex);
    }

    void addIndex() {
        runOnSelected(IndexManagerTab::onAddIndex);
    }

    void rebuildIndex() {
        runOnSelected(IndexManagerTab::reload);
    }

    /**
     * Loads the validator asynchronously and continues in saveValidator once the result arrives.
     * The server version prompt runs only when the connection is available; an unavailable
     * connection skips it and goes straight to loading.
     */
    void editValidator() {
        TreeItem[] selectedItems = appWindow.getLayoutManager().getTreeView().getSelectedItems();
        if (hasNoItems(selectedItems)) return;

        Optional<CollectionNode> opt = ObjectOptionals.asOptionalOpenable(selectedItems[0].getData());
        if (opt.isEmpty()) return;
        CollectionNode collection = opt.get();
        ValidatorCollection request = new ValidatorCollection(collection.getConnection(), collection.getDatabaseName(), collection.getName());

        if (!request.getConnection().isUnavailable()) {
            if (!AppWindow.promptServerVersion(AppWindow.getShell(), request.getConnection(), "Validator")) {
                return;
            }
        }

        // The shell is captured before the load starts; saveValidator checks it for disposal
        // before showing anything on it.
        final Shell shell = AppWindow.getShell();

        appWindow.getMongoApp()
                .loadValidator(request.getConnection(), request.getDatabaseName(), request.getCollectionName(),
                    validatorInfo -> saveValidator(shell, request, validatorInfo));
    }

    /**
     * Opens the validator dialog on the loaded information and saves the result; the return value
     * is always null.
     */
    private Void saveValidator(final Shell shell, ValidatorCollection request, ValidatorInfo validatorInfo) {
        if (shell.isDisposed()) return null;

        // A read error shows a dialog and stops, so no validator dialog opens.
        if (validatorInfo.error != null) {
            MessageDialogs.showThrowableError(shell, "Validator", "Could not read validation information",
                validatorInfo.error);
            return null;
        }

        ValidatorDialog dialog = new ValidatorDialog(shell, request.getConnection(), request.getDatabaseName());
        dialog.setSettings(request.getCollectionName());
        dialog.load(validatorInfo);

        // Cancelling is logged the same way as saving without changes, and nothing is saved.
        if (dialog.open() != Window.OK) {
            TelemetryReporter.INSTANCE.logValidatorSavedNoChanges();
            return null;
        }

        // Telemetry picks one event: an unchanged result first, then a default validator being
        // replaced, which counts as added, else modified. For example, a collection with only the
        // default validator that gets a new rule logs added.
        if (dialog.getResult().isUnchanged(validatorInfo)) {
            TelemetryReporter.INSTANCE.logValidatorSavedNoChanges();
        } else if (validatorInfo.isDefault()) {
            TelemetryReporter.INSTANCE.logValidatorAdded();
        } else {
            TelemetryReporter.INSTANCE.logValidatorModified();
        }

        // The save is sent whenever the dialog closed with OK, also when the result equals what
        // was loaded; the callback only reports a non-null error.
        appWindow.getMongoApp()
                .saveValidator(request.getConnection(), request.getDatabaseName(), request.getCollectionName(), dialog.getResult(), e -> {
                    if (e != null)
                        MessageDialogs.showThrowableError(shell, "Validator", "Could not add validator", e);
                });
        return null;
    }

    /**
     * True when any index in the list is the _id index; dropIndexes and setIndexesHidden then
     * ignore the whole selection, not only that index.
     */
    private static boolean anyHasFlag(List<IndexNode> indexes) {
        for (IndexNode index : indexes) {
            if (index.isIdIndex()) { return true; }
        }
        return false;
    }

    /**
     * An empty selection does nothing.
     */
    void dropIndexes() {
        List<IndexNode> selectedItems = appWindow.getLayoutManager().getTreeView().createActionHandler().getSelectedIndexes();
        if (!selectedItems.isEmpty()) {
            if (anyHasFlag(selectedItems)) return;
            appWindow.getMongoApp().dropIndexes(selectedItems);
        }
    }

    /**
     * Logs hide or unhide according to the flag, then passes the whole selection to hideIndexes.
     */
    void setIndexesHidden(boolean hide) {
        List<IndexNode> selectedItems = appWindow.getLayoutManager().getTreeView().createActionHandler().getSelectedIndexes();
        if (!selectedItems.isEmpty()) {
            if (anyHasFlag(selectedItems)) return;

            if (hide) {
                TelemetryReporter.INSTANCE.logIndexHide();
            } else {
                TelemetryReporter.INSTANCE.logIndexUnHide();
            }
            appWindow.getMongoApp().hideIndexes(selectedItems, hide);
        }
    }

    /**
     * Stops without a dialog when the tab folder is null or disposed; otherwise the feature access
     * check and, for an available connection, the version prompt can each cancel.
     * addViewToSelected passes the chosen source collection as name.
     */
    void createView(MongoServerConnection co, String databaseName, String name) {
        if (AppWindow.isNullOrDisposed(appWindow.getTabFolder())) return;
        if (!PermissionChecker.checkAccess(appWindow.getTabFolder().getShell(), Feature.AGGREGATION_EDITOR)) {
            return;
        }
        if (!co.isUnavailable()) {
            if (!AppWindow.promptServerVersion(appWindow.getTabFolder().getShell(), co, "Create View")) {
                return;
            }
        }

        TelemetryReporter.INSTANCE.logOpenedCreateView();

        // The new tab goes into the currently active folder, and the editor is built inside that
        // tab.
        DTabFolder folder = appWindow.getTabFolder().getActiveFolder();
        TabItem tab = appWindow.getTabFolder().createTab(folder);
        AggregationEditor.openForCreate(folder, 0, true, co, databaseName, name, true, tab, true);
        // The tab is shown once the editor is in it.
        appWindow.getTabFolder().showTab(tab);
    }

    void editViewFromItem(ViewNode view) {
        editView(view.getConnection(), view.getDatabaseName(), view.getViewDefinition());
    }

    /**
     * Same flow as createView minus the feature access check: tab folder check, version prompt on
     * an available connection, telemetry, then the editor in a new tab of the active folder.
     */
    void editView(MongoServerConnection co, String dbName, ServerCommandFactory commandFactory) {
        if (AppWindow.isNullOrDisposed(appWindow.getTabFolder())) return;
        if (!co.isUnavailable()) {
            if (!AppWindow.promptServerVersion(appWindow.getTabFolder().getShell(), co, "Edit View")) {
                return;
            }
        }

        TelemetryReporter.INSTANCE.logOpenedEditView();

        DTabFolder folder = appWindow.getTabFolder().getActiveFolder();
        TabItem tab = appWindow.getTabFolder().createTab(folder);
        AggregationEditor.openForEdit(folder, 0, co, dbName, commandFactory, tab);
        appWindow.getTabFolder().showTab(tab);
    }

    void addViewToSelected() {
        TreeItem[] selectedItems = appWindow.getLayoutManager().getTreeView().getSelectedItems();
        if (hasNoItems(selectedItems)) return;

        Object data = selectedItems[0].getData();
        // The target database comes from a database node, a Views folder or a collection node; any
        // other selection does nothing.
        final DatabaseNode dbNode;
        if (data instanceof DatabaseNode) {
            dbNode = (DatabaseNode)data;
        } else if (data instanceof ViewsNode) {
            dbNode = ((ViewsNode)data).getDatabaseNode();
        } else if (data instanceof CollectionNode) {
            dbNode = ((CollectionNode)data).getDatabaseNode();
        } else {
            return;
        }

        CollectionPickerDialog dialog = new CollectionPickerDialog(AppWindow.getShell(),
            dbNode.getConnection(),
            dbNode.getName(), "Add View", "Please enter the collection you want to create a view on:", false);
        if (dialog.open() != Window.OK) return;

        List<String> names = dialog.getSelected();
        // Cancelling or picking anything but exactly one collection creates nothing.
        if (names.size() != 1) return;
        createView(dbNode.getConnection(), dbNode.getName(), names.get(0));
    }

    /**
     * Only a database node or its tables folder can host a new collection; any other selection
     * does nothing. The argument is the calling menu's id, not the title of the error dialog.
     */
    void createCollection(String title) {
        TreeItem[] selectedItems = appWindow.getLayoutManager().getTreeView().getSelectedItems();
        if (hasNoItems(selectedItems)) return;

        Object data = selectedItems[0].getData();
        final DatabaseNode dbNode;
        if (data instanceof DatabaseNode) {
            dbNode = (DatabaseNode)data;
        } else if (data instanceof TablesNode) {
            dbNode = ((TablesNode)data).getDatabaseNode();
        } else {
            return;
        }

        CollectionDialog dialog = new CollectionDialog(AppWindow.getShell(),
            dbNode.getConnection(),
            dbNode.getName());
        if (dialog.open() != Window.OK) return;

        // Every option of the dialog is passed through, and the last argument is the fixed failure
        // message.
        appWindow.getMongoApp()
                .createCollection(dbNode,
                    dialog.getName(),
                    dialog.isCapped(),
                    dialog.getSize(),
                    dialog.getMaxDocuments(),
                    dialog.getTimeField(),
                    dialog.getMetaField(),
                    dialog.getGranularity(),
                    dialog.getExpireAfterSeconds(),
                    dialog.getValidator(),
                    dialog.getCollationLocale(),
                    dialog.isClustered(),
                    "Add Collection failed");
    }

    void reconnectSelected() {
        TreeItem[] selectedItems = appWindow.getLayoutManager().getTreeView().getSelectedItems();
        if (hasNoItems(selectedItems)) return;

        // Reconnects the database of a database node or of a Buckets folder; nothing happens when
        // that database is unavailable.
        Object data = selectedItems[0].getData();
        DatabaseNode dbNode = null;
        if (data instanceof DatabaseNode) {
            dbNode = (DatabaseNode)data;
        } else if (data instanceof BucketsNode) {
            dbNode = ((BucketsNode)data).getDatabaseNode();
        } else {
            return;
        }
        if (null != dbNode && !dbNode.isUnavailable()) {
            appWindow.getMongoApp().reconnect(dbNode);
        }

    }

    void editSelectedItem() {
        TreeItem[] selectedItems = appWindow.getLayoutManager().getTreeView().getSelectedItems();
        if (hasNoItems(selectedItems)) return;

        // Only connection tree nodes are handed to editItem; any other first selection is ignored.
        Object data = selectedItems[0].getData();
        final ConnectionTreeNode node;
        if (data instanceof ConnectionTreeNode) {
            node = (ConnectionTreeNode)data;
        } else {
            return;
        }

        appWindow.getMongoApp().editItem(node);
    }

    /**
     * Opens a tree item by its names, as a double click does: a GridFS bucket in its GridFS tab,
     * anything else as a collection tab.
     */
    void open(MongoServerConnection co, String dbName, String name) {
        // Any null argument makes this a no-op. A name listed among the database's buckets, such
        // as fs when the bucket fs exists, opens the GridFS tab instead of a collection tab.
        if (co == null || dbName == null || name == null) return;
        if (co.getBuckets(dbName).contains(name)) {
            openGridFsTab(co, dbName, name);
        } else {
            appWindow.openView(new t3.utils.connlist.ConnectionGroup(co, dbName, name, null), null);
        }
    }

    /** Opens the tab of a view; an unavailable view is ignored. */
    void open(ViewNode view) {
        if (view == null || view.isUnavailable()) return;
        appWindow.openConnectionView(new ActionTarget(view.getConnection(), view.getDatabaseName()),
                view.getViewDefinition());
    }

    /** Selects the named item in the connection tree and scrolls it into sight. */
    void reveal(MongoServerConnection co, String dbName, String name) {
        OpenConnectionsTreeView treeView = appWindow.getTreeView();
        DatabaseNode database = treeView.getDatabaseNode(co, dbName);
        if (database == null) return;
        // Collections are searched before views; when neither matches, the database itself is
        // selected.
        Object item = database.findCollection(name);
        if (item == null) item = database.findView(name);
        treeView.setSelectedItem(item != null ? item : database, true);
    }

    /** Runs the default action (as a double click does) on the item selected in the tree. */
    void activateCurrent() {
        appWindow.getTreeView().activateSelection();
    }

    void openGridFsTab(MongoServerConnection co, String dbName, String bucket) {
        // A refused feature check stops before telemetry and before any tab is opened.
        if (!PermissionChecker.checkFeatureAccess(AppWindow.getShell(), Feature.GRIDFS_TAB)) return;
        TelemetryReporter.INSTANCE.logOpenedGridFsTab();

        final GridFsTab gridFsTab = appWindow.openBucketView(dbName, bucket, co);

        gridFsTab.setDatabaseName(dbName);
        gridFsTab.setBucketName(bucket);
        gridFsTab.open();
        gridFsTab.refresh();
    }

    void openCollectionHistory(CollectionNode collection) {
        TelemetryReporter.INSTANCE.logCollectionHistoryTreeItemClick();

        DatabaseNode db = collection.getDatabaseNode();
        MongoServerConnection co = collection.getConnection();

        // Looks for an open history tab with the same connection id, database and collection; a
        // match is selected in its folder, its shell is raised and no new tab is made.
        final List<Pair<TabItem, HistoryTab>> tabs = TabLookup.itemsOfType(HistoryTab.class);

        // A null list is treated as no open history tabs.
        if (tabs != null) {
            for (Pair<TabItem, HistoryTab> pair : tabs) {
                if (isHistoryTabFor(pair.getSecond(), collection, co, db)) {
                    pair.getFirst().getTabFolder().setSelection(pair.getFirst());
                    SwtUtils.bringToFront(pair.getSecond().getShell());
                    return;
                }
            }
        }

        DTabFolder folder = appWindow.getTabFolder().getActiveFolder();
        TabItem tab = appWindow.getTabFolder().createTab(folder);
        // When openTab throws, the freshly created tab is disposed so no empty tab stays in the
        // folder.
        try {
            HistoryTab.openTab(folder, tab, appWindow.getMongoApp(), co, db.getName(), collection.getName());
            tab.setShowClose(true);
            appWindow.getTabFolder().showTab(tab);
        } catch (TimeoutException e) {
            tab.dispose();
            MessageDialogs.showWarning(
                AppWindow.getShell(),
                "Collection History tab",
                "We cannot open the Collection History tab for this collection at the moment. The Collection History Cleaner is busy with this database. Please try again in a few moments.");
        } catch (HistoryTabException ex) {
            tab.dispose();
            MessageDialogs.showException(AppWindow.getShell(), "Collection History tab", ex);
        }
    }

    /**
     * Connections are compared by id with equals, so a different connection object with the same
     * id still matches; all three names must match.
     */
    private boolean isHistoryTabFor(HistoryTab historyTab, CollectionNode collection, MongoServerConnection co, DatabaseNode db) {
        return historyTab.getConnection().getId().equals(co.getId()) && historyTab.getCollectionName()
                .equals(collection.getName()) && historyTab.getDatabaseName().equals(db.getName());
    }

    void openDirectConnection() {
        TreeItem[] selectedItems = appWindow.getLayoutManager().getTreeView().getSelectedItems();
        // Needs exactly one selected item.
        if (hasNoItems(selectedItems) || selectedItems.length > 1) return;

        Object data = selectedItems[0].getData();
        // Only LazyLoader items, which carry a member address, qualify; other items are ignored.
        if (data instanceof LazyLoader) {
            final LazyLoader node = (LazyLoader)data;

            // Builds settings that point at this single member address while keeping the options
            // of the parent connection.
            ServerEntry serverEntry = new ServerEntry(node.getAddress());
            ConnectionSettings settings = node.getSettings().cloneWithServer(serverEntry);
            // The clone records the original settings' id as its parent connection id.
            settings.setParentConnectionId(node.getSettings().getId());

            ProgressTrackerDialog prompt = ProgressTrackerDialog.createDialog(AppWindow.getShell());
            prompt.setMessages("Direct connection to Replica Member", node.getAddress());
            // The lock icon is used only when the READ_ONLY_LOCK feature is present and the cloned
            // settings are read-only; otherwise the plain server icon is shown.
            prompt.setIcon(IconRegistry.getImage(
                PermissionChecker.hasFeature(Feature.READ_ONLY_LOCK) && settings.isReadOnly() ? IconKey.ServerLock : IconKey.Server));

            appWindow.getMongoApp().connect(settings, prompt, serverEntry, ConnectionMode.CONNECT);
        }
    }

    void moveSelectedCollections() {
        List<DatabaseNode> selectedNodes = appWindow.getLayoutManager().getTreeView().createActionHandler().getSelectedDatabases();
        // At least one selected database is needed, checked with DatabaseNode.isEmptyList, before
        // the drag handler's copy dialog opens.
        if (DatabaseNode.isEmptyList(selectedNodes)) return;

        appWindow.getLayoutManager().getTreeView().dragHandler.copyDatabasesWithDialog();
    }

    void copyCollections() {
        appWindow.getLayoutManager().getTreeView().selectionHandler.copyCollections();
    }

    void copySelectedByPermission() {
        final OpenConnectionsTreeView treeView = appWindow.getLayoutManager().getTreeView();
        Selection selection = Selection.of(treeView.getSelectedData());

        // Chooses the copy by the selection's index states: showIndexHint from buildStateForList
        // wins, otherwise showTaskScheduler from buildStateForSelection, which also uses the tree
        // history; when neither is set nothing is copied.
        if (treeView.getConnectionModel().getIndexStates().buildStateForList(selection).showIndexHint) {
            copyOtherIndexes();
        } else if (treeView.getConnectionModel().getIndexStates().buildStateForSelection(selection, treeView.getHistory()).showTaskScheduler) {
            copyIndexes();
        }
    }

    void copyIndexes() {
        appWindow.getLayoutManager().getTreeView().searchHandler.copySelected();
    }

    void copyOtherIndexes() {
        appWindow.getLayoutManager().getTreeView().searchHandler.copySelected();
    }

    /**
     * Confirms, then drops each bucket on its own connection and removes it from the tree, then
     * passes the buckets' files and chunks collection nodes to dropBuckets. The first bucket's
     * connection supplies the host in the message and must be non-null.
     */
    void dropBuckets() {
        List<InfoLabelItem> buckets = appWindow.getLayoutManager().getTreeView().createActionHandler().getSelectedBuckets();
        if (buckets.isEmpty()) return;

        MongoServerConnection co = buckets.get(0).getConnection();
        if (co == null) return;

        int choice;

        // One bucket is named as database.bucket, for example shop.fs; several buckets are shown
        // only by their count.
        if (buckets.size() == 1) {
            choice = MessageDialogs.showChoice(AppWindow.getShell(),
                "Drop Bucket",
                "Drop bucket\n" + buckets.get(0).getDatabaseName() + "." + buckets.get(0)
                        .getName() + "\non\n" + co.getHost() + " ?" + "\n\nThis operation cannot be undone."
                , 3,
                new String[]{"&Drop Bucket", "&Cancel"}, 0);
        } else {
            choice = MessageDialogs.showChoice(
                AppWindow.getShell(),
                "Drop Buckets",
                "Drop " + buckets.size() + " buckets\non\n" + co.getHost() + " ?" + "\n\nThis operation cannot be undone.",
                3,
                new String[]{"&Drop Buckets", "&Cancel"},
                0);
        }
        // Button 0 is the drop button; any other result cancels.
        if (choice != 0) {
            return;
        }

        buckets.forEach(bucket -> {
            bucket.getConnection().dropBucket(bucket.getDatabaseName(), bucket.getName());
            bucket.remove();
        });

        appWindow.getMongoApp().dropBuckets(bucketFiles(buckets));
    }

    /**
     * Collects the files and chunks collection nodes of each bucket, so fs gives fs.files and
     * fs.chunks; names not found and buckets without a database node add nothing.
     */
    private List<CollectionNode> bucketFiles(List<InfoLabelItem> buckets) {
        List<CollectionNode> bucketFiles = new ArrayList<>();
        for (InfoLabelItem bucket : buckets) {
            DatabaseNode db = bucket.getDatabaseNode();
            if (db == null) continue;
            CollectionNode files = db.findCollection(bucket.getName() + ".files");
            final CollectionNode chunks = db.findCollection(bucket.getName() + ".chunks");
            if (files != null) bucketFiles.add(files);
            if (chunks != null) bucketFiles.add(chunks);
        }
        return bucketFiles;
    }

    static boolean hasNoItems(TreeItem[] items) {
        // Treats a null array like an empty one.
        return items == null || items.length == 0;
    }

    // Add, rename, clear and drop of the Database, Collection and GridFS menus and of the tree's
    // context menus, for the items selected in the connection tree.

    void addDatabase() {
        // Needs a first selected item that is a ColorableItem with a connection.
        if (!(appWindow.getTreeView().getFirstSelected() instanceof t3.utils.connlist.ColorableItem item)
                || item.getConnection() == null) return;
        // A database exists on the server only once it holds a collection, so both names are asked.
        String database = askName("Add Database", "Database name:", "");
        if (database == null) return;
        String collection = askName("Add Database", "Name of the first collection in '" + database + "':", "");
        if (collection == null) return;
        runOnServer("Add Database", () -> item.getConnection().getDatabase(database).createCollection(collection));
        // The tree is refreshed even when the server command failed.
        appWindow.getTreeView().refreshAll();
    }

    void renameCollection() {
        // Works only on a single selected collection node.
        if (!(appWindow.getTreeView().getSingleSelected() instanceof CollectionNode collection)) return;
        String newName = askName("Rename Collection", "New name of '" + collection.getName() + "':", collection.getName());
        // Cancel or an unchanged name does nothing.
        if (newName == null || newName.equals(collection.getName())) return;
        // Renames on the server first, then in the connection's own record, and the second step
        // does not run when the first throws. The DatabaseActions rename runs only when both
        // succeeded, while the database node is refreshed either way.
        if (runOnServer("Rename Collection", () -> {
            collection.getConnection().getDatabase(collection.getDatabaseName()).getCollection(collection.getName())
                    .renameCollection(new com.mongodb.MongoNamespace(collection.getDatabaseName(), newName));
            collection.getConnection().renameCollection(collection.getDatabaseName(), collection.getName(), newName);
        })) {
            new DatabaseActions(appWindow).rename(collection);
        }
        appWindow.getTreeView().refreshNodeNow(collection.getDatabaseNode());
    }

    void clearCollection() {
        List<CollectionNode> collections = appWindow.getTreeView().createActionHandler().getSelectedCollections();
        // Asks once for all selected collections; each deleteMany with an empty filter removes
        // every document, and a failure in one collection is reported without stopping the others.
        if (collections.isEmpty() || !confirm("Clear Collection", "Remove all documents from", collections)) return;
        for (CollectionNode collection : collections) {
            runOnServer("Clear Collection", () -> collection.getConnection().getDatabase(collection.getDatabaseName())
                    .getCollection(collection.getName()).deleteMany(new org.bson.Document()));
        }
    }

    /** Drops the selected collections, or the selected views. */
    void dropCollection() {
        TreeActionSelection selection = appWindow.getTreeView().createActionHandler();
        // Collections take precedence; only when none is selected are the items from
        // getSelectedPermissions dropped instead.
        List<? extends t3.utils.connlist.RevealTarget> items = selection.getSelectedCollections().isEmpty()
                ? selection.getSelectedPermissions() : selection.getSelectedCollections();
        if (items.isEmpty() || !confirm("Drop", "Drop", items)) return;
        for (t3.utils.connlist.RevealTarget item : items) {
            runOnServer("Drop", () -> item.getConnection().getDatabase(item.getDatabaseName())
                    .getCollection(item.getName()).drop());
        }
        // Only the database of the first dropped item is refreshed.
        appWindow.getTreeView().refreshNodeNow(items.get(0).getDatabaseNode());
    }

    void dropDatabase() {
        List<DatabaseNode> databases = appWindow.getTreeView().createActionHandler().getSelectedDatabases();
        if (databases.isEmpty() || !confirm("Drop Database", "Drop", databases)) return;
        for (DatabaseNode database : databases) {
            // Each database is dropped separately, so one failure is shown and the rest still run;
            // the whole tree is refreshed afterwards.
            runOnServer("Drop Database", () -> database.getConnection().getDatabase(database.getName()).drop());
        }
        appWindow.getTreeView().refreshAll();
    }

    void addBucket() {
        Object selected = appWindow.getTreeView().getFirstSelected();
        final DatabaseNode database;
        // The target database comes from a database node or its Buckets folder; other selections
        // do nothing.
        if (selected instanceof DatabaseNode db) {
            database = db;
        } else if (selected instanceof BucketsNode buckets) {
            database = buckets.getDatabaseNode();
        } else {
            return;
        }
        // The name field starts as fs.
        String bucket = askName("Add GridFS Bucket", "Bucket name:", "fs");
        if (bucket == null) return;
        // A bucket is the pair of collections that hold its files and their chunks.
        runOnServer("Add GridFS Bucket", () -> {
            // For bucket fs this creates fs.files and then fs.chunks; if the first create throws,
            // the second is not attempted.
            database.getConnection().getDatabase(database.getName()).createCollection(bucket + ".files");
            database.getConnection().getDatabase(database.getName()).createCollection(bucket + ".chunks");
        });
        appWindow.getTreeView().refreshNodeNow(database);
    }

    /**
     * Returns the entered name trimmed, so "  orders " becomes "orders", or null on cancel; the
     * validator keeps OK from accepting an empty or blank entry.
     */
    private static String askName(String title, String message, String initial) {
        org.eclipse.jface.dialogs.InputDialog dialog = new org.eclipse.jface.dialogs.InputDialog(AppWindow.getShell(),
                title, message, initial, text -> text == null || text.isBlank() ? "Please enter a name." : null);
        return dialog.open() == org.eclipse.jface.window.Window.OK ? dialog.getValue().trim() : null;
    }

    private static boolean confirm(String title, String verb, List<? extends t3.utils.connlist.ColorableItem> items) {
        // One item is named in quotes, more are counted: dropping three databases asks "Drop 3
        // items?".
        String names = items.size() == 1 ? "'" + items.get(0).getName() + "'" : items.size() + " items";
        return org.eclipse.jface.dialogs.MessageDialog.openConfirm(AppWindow.getShell(), title, verb + " " + names + "?");
    }

    /** Runs a server command and shows its failure; tells whether it succeeded. */
    private static boolean runOnServer(String title, Runnable command) {
        // Only RuntimeExceptions are caught; the dialog title gets " failed" appended, as in "Drop
        // failed".
        try {
            command.run();
            return true;
        } catch (RuntimeException e) {
            MessageDialogs.showException(AppWindow.getShell(), title + " failed", e);
            return false;
        }
    }
}
