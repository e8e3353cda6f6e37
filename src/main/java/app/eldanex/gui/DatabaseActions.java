/*
 * Keeps the connection tree, the server connection's own record of names and the open tabs in step
 * when collections, views and GridFS buckets are renamed, deleted or created. Most public methods
 * first return quietly if the shell is disposed or the item's database or connection cannot be
 * found. They then change the connection and the tree nodes, and refresh the tree viewer of the
 * owning AppWindow so the changed node is redrawn. Creation can also open a tab for the new item,
 * and enabled features decide which kind of tab.
 */
package app.eldanex.gui;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.viewers.TreeViewer;

import t3.eldanex.gui.templates.QueryTemplates;
import app.utils.Feature;
import app.utils.PermissionChecker;
import t3.utils.connlist.CollectionNode;
import t3.utils.connlist.ConnectionGroup;
import t3.utils.connlist.ConnectionTreeNode;
import t3.utils.connlist.DatabaseNode;
import t3.utils.connlist.IndexNode;
import t3.utils.connlist.GridFsBucketItem;
import t3.utils.connlist.RevealTarget;
import t3.utils.connlist.TreeEntry;
import t3.utils.connlist.ViewNode;
import app.utils.connman.MongoServerConnection;
import t3.utils.swt.tabs.TabFolderManager;
import t3.utils.swt.tabs.TabContent;
import t3.utils.swt.tabs.TabItem;

/**
 * Internal helper of AppWindow for changes to connection tree items.
 */
class DatabaseActions {
    /**
     * Owner window, used for its tree view, its layout manager, its tab folder and its methods
     * that open tabs.
     */
    private final AppWindow appWindow;

    DatabaseActions(AppWindow appWindow) {
        this.appWindow = appWindow;
    }

    /**
     * Refreshes the open tabs showing the renamed collection and updates the connection's
     * resolvers.
     */
    public void rename(CollectionNode collection) {
        // Without a connection or an owning database, no tab is refreshed and no cache is changed;
        // the method simply returns.
        MongoServerConnection connection = collection.getConnection();

        if (connection == null) {
            return;
        }
        DatabaseNode ownerDB = collection.getDatabase();
        if (ownerDB == null) {
            return;
        }

        // Refresh open tabs of the collection.
        this.refreshTabsFor(collection, connection, ownerDB);

        // Forget the indexes cached under the collection's name.
        connection.refreshCollection(ownerDB.getName(), collection.getName());
    }

    private void refreshTabsFor(
            CollectionNode collection, MongoServerConnection connection, DatabaseNode ownerDB) {
        // Scans each folder that TabFolderManager reports as open. Null or disposed folders are
        // skipped, because their items can no longer be read.
        for (TabFolderManager tabFolder :
                TabFolderManager.openTabFolders()) {
            if (AppWindow.isNullOrDisposed(tabFolder)) {
                continue;
            }
            this.refreshTabsIn(tabFolder, collection, connection, ownerDB);
        }
    }

    private void refreshTabsIn(
            TabFolderManager tabFolder,
            CollectionNode collection,
            MongoServerConnection connection,
            DatabaseNode ownerDB) {
        for (TabItem tabItem : tabFolder.getTabItems()) {
            TabContent tab = tabItem.getContent();

            // Only tabs of this kind expose a connection, a database name and a collection name to
            // compare; any other tab content is left alone.
            if (tab instanceof ActivatableTool) {
                ActivatableTool tabWithCollection = (ActivatableTool) tab;

                if (this.matchesTab(tabWithCollection, connection, ownerDB, collection)) {
                    tabWithCollection.refresh();
                }
            }
        }
    }

    private boolean matchesTab(
            ActivatableTool tabWithCollection,
            MongoServerConnection connection,
            DatabaseNode ownerDB,
            CollectionNode collection) {
        // A tab matches when its connection has the same id and it shows the same database name
        // and collection name. A tab with no connection never matches. Comparing ids lets a tab
        // that holds a different connection object for the same id still match.
        return tabWithCollection.getConnection() != null
                && connection.getId().equals(tabWithCollection.getConnection().getId())
                && ownerDB.getName().equals(tabWithCollection.getDatabaseName())
                && collection.getName().equals(tabWithCollection.getCollectionName());
    }

    /**
     * For each item, removes it from the connection's record, disposes its queries, drops any
     * matching GridFS bucket entry and detaches the node from the tree. Each affected database is
     * then refreshed once. The items must be RevealTarget elements; any other element makes the
     * loop's cast throw ClassCastException.
     */
    public void deleteItems(List items) {
        if (AppWindow.getShell().isDisposed()) {
            return;
        }
        // Sets are used so that a database holding several deleted items is refreshed, and its
        // timeseries node updated, only once.
        Set<DatabaseNode> databases = new HashSet<>();
        Set<DatabaseNode> dbsWithTimeseries = new HashSet<>();

        for (RevealTarget item : (List<RevealTarget>) items) {
            DatabaseNode database = item.getDatabaseNode();

            // An item without a database or usable connection ends the whole call at once. Items
            // handled before it stay removed, but the viewer refresh and the timeseries updates
            // below are skipped.
            if (database == null) {
                return;
            }
            MongoServerConnection connection = this.getConnection(database);
            if (connection == null) {
                return;
            }

            databases.add(database);
            this.removeFromConnection(item, database, connection, dbsWithTimeseries);

            ConnectionTreeUtils.disposeQueries(item, new ActionTarget(connection, database.getName()));

            this.removeGridFsEntry(item, database);

            item.remove();
        }

        this.refreshViewer(databases);
        this.detachNodes(dbsWithTimeseries);
    }

    private void detachNodes(Set<DatabaseNode> dbsWithTimeseries) {
        dbsWithTimeseries.forEach(db -> this.appWindow.getTreeView().updateTimeseriesNode(db));
    }

    private void refreshViewer(Set<DatabaseNode> databases) {
        // Refresh viewer node to keep view in expected state.
        OpenConnectionsTreeView viewer = this.appWindow.getTreeView();
        TreeViewer treeViewer = viewer.getTreeViewer();
        databases.forEach(
                database -> {
                    treeViewer.refresh(database, true);
                    treeViewer.update(database, null);
                });
    }

    /**
     * Returns null when the database has no server node, the node has no connection, or the
     * connection has no id. Callers treat all three cases as nothing to do.
     */
    private MongoServerConnection getConnection(DatabaseNode database) {
        ConnectionTreeNode parent = database.getServerNode();
        if (parent == null) {
            return null;
        }
        MongoServerConnection connection = parent.getConnection();
        if (connection == null || connection.getId() == null) {
            return null;
        }
        return connection;
    }

    private void removeFromConnection(
            RevealTarget item,
            DatabaseNode database,
            MongoServerConnection connection,
            Set<DatabaseNode> dbsWithTimeseries) {
        // Only collections and views are removed through the connection; any other item kind skips
        // this step and goes on to tree removal.
        if (item instanceof CollectionNode) {
            connection.removeCollection(database.getName(), item.getName());
            // If collection has timeseries option.
            Boolean timeseries = ((CollectionNode) item).hasBuckets();
            // A null from hasBuckets counts as false here, so only a collection that reports
            // buckets marks its database for a timeseries update.
            if (Boolean.TRUE.equals(timeseries)) {
                dbsWithTimeseries.add(item.getDatabaseNode());
            }
        } else if (item instanceof ViewNode) {
            connection.removeView(database.getName(), item.getName());
        }
    }

    private void removeGridFsEntry(RevealTarget item, DatabaseNode database) {
        // A bucket's ".files" or ".chunks" collection takes the bucket's entry with it.
        String bucketName = MongoServerConnection.extractBucketName(item.getName());
        if (bucketName != null) {
            RevealTarget info = database.getBucketsNode().findNode(bucketName);
            if (info != null) {
                info.remove();
            }
        }
    }

    /**
     * Renames through the connection only for collections; any other item, such as a view, is
     * renamed in the tree alone. The node's name is set before the viewer refresh so the tree
     * draws the new label.
     */
    public void renameItem(RevealTarget item, String newName) {
        if (AppWindow.getShell().isDisposed()) {
            return;
        }

        DatabaseNode database = item.getDatabaseNode();
        if (database == null) {
            return;
        }
        database.getName();
        ConnectionTreeNode connectionGroup = database.getServerNode();
        if (connectionGroup == null) {
            return;
        }
        MongoServerConnection connection = connectionGroup.getConnection();
        // A connection with no id is treated like no connection, so nothing is renamed.
        if (connection == null || connection.getId() == null) {
            return;
        }
        if (item instanceof CollectionNode) {
            connection.renameCollection(database.getName(), item.getName(), newName);
        }

        item.setName(newName);

        // Update view.
        OpenConnectionsTreeView viewer = this.appWindow.getLayoutManager().getTreeView();
        viewer.getTreeViewer().refresh(item, true);
        viewer.getTreeViewer().update(item, null);
    }

    /**
     * A tree node is built only when the database's children are already loaded. Otherwise no node
     * is added, and the opened tab takes the database's colour instead of the node's.
     */
    public void createFromDialog(DatabaseNode database, ItemOptions defs) {
        if (AppWindow.getShell().isDisposed()) {
            return;
        }
        CollectionNode newItem = null;

        if (database.isLoaded()) {
            newItem = this.buildNewItem(database, defs);
        }
        this.openNewItem(database, defs, newItem);
    }

    /**
     * Adds the collection node under the database's collections node and creates one IndexNode per
     * index entry of the options, with the node's index group as parent. It refreshes the database
     * in the viewer before selecting the new node.
     */
    private CollectionNode buildNewItem(DatabaseNode database, ItemOptions defs) {
        String name = defs.getName();
        Boolean capped = defs.getCapped();
        List<TreeEntry> cappedSize = defs.getIndexes();

        CollectionNode item = new CollectionNode(name, database.getTablesNode());
        database.getTablesNode().addItem(item);

        // Add index nodes if available.
        cappedSize.forEach(
                index ->
                        new IndexNode(
                                index, item.getIndexGroup()));

        MongoServerConnection connection = database.getConnection();
        // Update view.
        OpenConnectionsTreeView viewer = this.appWindow.getLayoutManager().getTreeView();
        viewer.getTreeViewer().refresh(database, true);
        viewer.getTreeViewer().update(database, null);
        viewer.setSelectedItem(item, true);

        // The connection's record is updated after the tree, and only when the database has a
        // connection.
        if (connection != null) {
            connection.addCollection(database.getName(), name);
        }

        // capped is unboxed here, so the options must carry a non-null value. A capped collection
        // also has the database's timeseries node updated.
        if (capped) {
            viewer.updateTimeseriesNode(database);
        }
        return item;
    }

    private void openNewItem(DatabaseNode database, ItemOptions defs, CollectionNode itemNode) {
        String name = defs.getName();
        // The origin query id from the options is passed through as the last argument in both ways
        // of opening.
        String database1 = defs.getOriginQueryId();

        // With the collection tab feature, a collection view opens; otherwise a find query runs in
        // the current tab folder.
        if (PermissionChecker.isEnabled(Feature.COLLECTION_TAB)) {
            this.appWindow.openView(
                    new ConnectionGroup(database.getConnection(), database.getName(), name, null), database1);
        } else {
            // The colour is given as a method reference: it is read from the new node when one was
            // built and from the database otherwise.
            ActionCallbacks query =
                    ActionCallbacks.forDatabase(
                                            database.getConnection(), database.getName())
                                    .withCollection(name, QueryTemplates.COLLECTION_FIND)
                                    .withColor(
                                            itemNode != null
                                                    ? itemNode::getColor
                                                    : database::getColor);

            this.appWindow.runWith(this.appWindow.getTabFolder().getCurrent(), query, database1);
        }
    }

    /**
     * Creates a GridFS entry based on the database and bucket provided.
     *
     * @param database   The database of the GridFS entry to be added
     * @param bucketName The bucket name of the GridFS entry
     */
    public void createGridFsFiles(DatabaseNode database, String bucketName) {
        if (AppWindow.getShell().isDisposed()) {
            return;
        }
        // Tree nodes are made only when the bucket list is loaded: a .chunks and a .files
        // collection node under the database's collections node, plus the bucket item, which is
        // selected after the refresh. The database's connection must be non-null here.
        if (database.getBucketsNode().isLoaded()) {
            MongoServerConnection connection = database.getConnection();
            connection.addGridFsBucket(database.getName(), bucketName);
            new CollectionNode(bucketName + ".chunks", database.getTablesNode());
            new CollectionNode(bucketName + ".files", database.getTablesNode());
            GridFsBucketItem gfsfiles = new GridFsBucketItem(bucketName, database.getBucketsNode());
            database.getBucketsNode().addItem(gfsfiles);
            // Add to the Connection tree view.
            OpenConnectionsTreeView viewer = this.appWindow.getLayoutManager().getTreeView();
            viewer.getTreeViewer().refresh(database, true);
            viewer.getTreeViewer().update(database, null);
            viewer.setSelectedItem(gfsfiles, true);
        }

        // The GridFS tab opens whenever the feature is enabled, whether or not tree nodes were
        // made above.
        if (PermissionChecker.isEnabled(Feature.GRIDFS_TAB)) {
            this.appWindow.getTreeHelper().openGridFsTab(database.getConnection(), database.getName(), bucketName);
        }
    }
}
