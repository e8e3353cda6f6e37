/*
 * Pastes previously copied connection-tree items onto the first selected tree node.
 * handleCopyPaste checks the feature gate, logs telemetry, then dispatches on the node's type.
 * Each paste method first asks the ServiceLocator for a state built from the current selection and
 * the tree view's history, and goes on only when that state's flag allows it. The history records
 * what was copied (databases, collections, buckets, views, system collections, indexes), and that
 * decides which ItemOperations call runs.
 */
package app.eldanex.gui;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.swt.widgets.Tree;
import org.pmw.tinylog.Logger;

import app.utils.Feature;
import t3.utils.connlist.CollectionNode;
import t3.utils.connlist.ConnectionGroup;
import t3.utils.connlist.ConnectionTreeNode;
import t3.utils.connlist.DatabaseNode;
import t3.utils.connlist.IndexGroupNode;
import t3.utils.connlist.InfoLabelItem;
import t3.utils.connlist.BaseConnectionTreeViewer;
import t3.utils.connlist.folders.BucketsNode;
import t3.utils.connlist.folders.SystemCollectionsNode;
import t3.utils.connlist.folders.TablesNode;
import t3.utils.connlist.folders.ViewsNode;
import t3.utils.views.ProgressSupport;

final class CopyPasteHandler {

    private final OpenConnectionsTreeView treeSelection;
    private final AppWindow appWindow;
    private final ServiceLocator pasteChecker;
    private final Tree tree;
    private final BaseConnectionTreeViewer progress;

    CopyPasteHandler(final OpenConnectionsTreeView treeSelection, final AppWindow appWindow, final ServiceLocator pasteChecker, final Tree tree, final BaseConnectionTreeViewer progress) {
        this.treeSelection = treeSelection;
        this.appWindow = appWindow;
        this.pasteChecker = pasteChecker;
        this.tree = tree;
        this.progress = progress;
    }

    /**
     * The feature check returns before telemetry is logged, so denied attempts are not counted,
     * but telemetry is logged even when no node is selected.
     */
    void handleCopyPaste() {
        if (!app.utils.PermissionChecker.isFeatureAvailable(this.tree.getShell(), Feature.COPY_CONNECTION_TREE_ITEMS)) {
            return;
        }

        t3.utils.logging.TelemetryReporter.INSTANCE.logCopyAndPasteItemBetweenConnections();

        Object sourceObj = this.treeSelection.getFirstSelected();
        if (null == sourceObj) {
            return;
        }

        final ItemOperations layoutHelper = this.appWindow.getLayoutHelper();

        // Connection, database and collection nodes are tested here; folder nodes and index groups
        // go through dispatchTarget, and any other type is ignored.
        if (sourceObj instanceof ConnectionTreeNode) {
            pasteDatabase((ConnectionTreeNode) sourceObj, layoutHelper);
        } else if (sourceObj instanceof DatabaseNode) {
            pasteDatabaseTarget((DatabaseNode) sourceObj, layoutHelper);
        } else if (sourceObj instanceof CollectionNode) {
            pasteAsFileItem((CollectionNode) sourceObj, layoutHelper);
        } else {
            dispatchTarget(sourceObj, layoutHelper);
        }
    }

    /**
     * Each folder node pastes into its parent database, and an index group into its collection; an
     * unmatched type does nothing.
     */
    private void dispatchTarget(final Object target,
            final ItemOperations layoutHelper) {

        if (target instanceof TablesNode) {
            pasteAsTableItem((TablesNode) target, layoutHelper);
        } else if (target instanceof BucketsNode) {
            pasteAsCollectionItem((BucketsNode) target);
        } else if (target instanceof ViewsNode) {
            pasteAsViewItem((ViewsNode) target, layoutHelper);
        } else if (target instanceof SystemCollectionsNode) {
            pasteAsIndexItem((SystemCollectionsNode) target, layoutHelper);
        } else if (target instanceof IndexGroupNode) {
            pasteAsChunkItem((IndexGroupNode) target, layoutHelper);
        }
    }

    /**
     * Pasting onto a connection goes ahead if either option15 or showPasteCollections is set.
     * Copied databases take priority and are linked to the target; otherwise copied collections
     * are moved into it. If any source or same-named target database has users, the user must
     * confirm that users and roles are not copied, and declining cancels the paste.
     */
    private void pasteDatabase(final ConnectionTreeNode target,
            final ItemOperations layoutHelper) {

        final ConnectionOptions paste = this.pasteChecker.getConnectionStates().computeState(
                Selection.of(this.treeSelection.getSelectedData()), this.treeSelection.history);
        if (!paste.option15 && !paste.showPasteCollections) {
            return;
        }

        if (this.treeSelection.history.hasDatabases()) {
            if (hasConflictingUsers(target, this.treeSelection.history.databases)) {
                boolean result = t3.utils.gui.connection.MessageDialogs.confirmWithLabel(AppWindow.getShell(),
                        "Copy Databases", "Please note that users and roles will not be copied.",
                        "CopyDataBasesBetweenServersWithoutUsersAndRoles");
                if (!result) {
                    return;
                }
            }
            layoutHelper.linkItems(target, this.treeSelection.history.databases);
        } else if (this.treeSelection.history.hasCollections()) {
            layoutHelper.moveToFolder(this.treeSelection.history.collections, target);
        }
    }

    /**
     * Stops at the first database where either side has users. Example: copying db1 and db2 when
     * only the target's db1 has users returns true after checking db1 alone.
     */
    private boolean hasConflictingUsers(final ConnectionTreeNode target,
            final LinkedList<DatabaseNode> sourceDbs) {
        for (DatabaseNode dbNode : sourceDbs) {
            boolean source = hasUsers(dbNode.getConnection(), dbNode.getName());
            boolean destination = hasUsers(target.getConnection(), dbNode.getName());
            if (source || destination) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gated by option13. The first copied kind found, in the order databases, collections,
     * buckets, views, system collections, wins, and only the first copied database is linked.
     */
    private void pasteDatabaseTarget(final DatabaseNode target,
            final ItemOperations layoutHelper) {

        if (!this.pasteChecker.getDatabaseStates().buildValueState(
                Selection.of(this.treeSelection.getSelectedData()), this.treeSelection.history).option13) {
            return;
        }

        if (this.treeSelection.history.hasDatabases()) {
            layoutHelper.linkBetween(
                    this.treeSelection.history.databases.getFirst(), target, LazyValue.empty());
        } else if (this.treeSelection.history.hasCollections()) {
            layoutHelper.moveBetween(
                    this.treeSelection.history.collections, null, target);
        } else if (this.treeSelection.history.hasBuckets()) {
            copyDatabaseFiles(target);
        } else if (this.treeSelection.history.hasViews()) {
            layoutHelper.moveBetween(
                    null, this.treeSelection.history.views, target);
        } else if (this.treeSelection.history.hasSystemCollections()) {
            layoutHelper.moveBetween(
                    this.treeSelection.history.systemCollections, null, target);
        }
    }

    /**
     * Runs the operation only when both flags hold; both are already evaluated by the caller.
     */
    private void runIf(boolean isPaste, boolean condition, Runnable operation) {
         if (!isPaste) {
            return;
        }

        if (condition) {
            operation.run();
        }
    }

    /**
     * Each folder variant uses its own collection-folder state method and pastes only the matching
     * copied kind. For tables, copied collections move into the parent database.
     */
    private void pasteAsTableItem(final TablesNode target,
            final ItemOperations layoutHelper) {

        final DatabaseNode targetDatabase = target.getDatabaseNode();

        boolean isPaste = pasteChecker.getCollectionFolderStates().forStandardTab(Selection.of(treeSelection.getSelectedData()),treeSelection.history).option13;
        runIf(isPaste, this.treeSelection.history.hasCollections(), () -> layoutHelper.moveBetween(this.treeSelection.history.collections, null, targetDatabase));
         
    }

    /**
     * Copied buckets are expanded into their files and chunks collections by copyDatabaseFiles.
     */
    private void pasteAsCollectionItem(final BucketsNode target) {

        final DatabaseNode targetDatabase = target.getDatabaseNode();
        boolean isPaste = pasteChecker.getCollectionFolderStates().forQueryTab(Selection.of(treeSelection.getSelectedData()),treeSelection.history).option13;
        runIf(isPaste, this.treeSelection.history.hasBuckets(), () -> this.copyDatabaseFiles(targetDatabase));    
    }

    private void pasteAsViewItem(final ViewsNode target,
            final ItemOperations layoutHelper) {

        final DatabaseNode targetDatabase = target.getDatabaseNode();
        boolean isPaste = pasteChecker.getCollectionFolderStates().forTableTab(Selection.of(treeSelection.getSelectedData()),treeSelection.history).option13;
        runIf(isPaste, this.treeSelection.history.hasViews(), () -> layoutHelper.moveBetween(null, this.treeSelection.history.views, targetDatabase));
    }

    private void pasteAsIndexItem(final SystemCollectionsNode target,
            final ItemOperations layoutHelper) {

        final DatabaseNode targetDatabase = target.getDatabaseNode();
        boolean isPaste = pasteChecker.getCollectionFolderStates().forImportTab(Selection.of(treeSelection.getSelectedData()),treeSelection.history).option13;
        runIf(isPaste, this.treeSelection.history.hasSystemCollections(), () -> layoutHelper.moveBetween(this.treeSelection.history.systemCollections, null, targetDatabase));
    }

    /**
     * Copied indexes take priority. They are copied into a group built from the target's
     * connection, database, collection and current index names, followed by telemetry and
     * ProgressSupport.update. Otherwise copied collections are moved onto the target.
     */
    private void pasteAsFileItem(final CollectionNode target,
            final ItemOperations layoutHelper) {
        if (!this.pasteChecker.getCollectionStates().buildCollectionState(
                Selection.of(this.treeSelection.getSelectedData()), this.treeSelection.history).option13) {
            return;
        }

        if (this.treeSelection.history.hasIndexes()) {
            layoutHelper.copyItems(this.treeSelection.history.indexes,
                    new ConnectionGroup(
                            target.getConnection(),
                            target.getDatabaseName(),
                            target.getName(),
                            NameChecks.listIndexNames(target)));
            t3.utils.logging.TelemetryReporter.INSTANCE.logIndexPaste();
            ProgressSupport.update(progress, false);
        } else {
            layoutHelper.moveItems(this.treeSelection.history.collections, target);
        }
    }

    /**
     * Like pasteAsFileItem but aimed at the index group's collection and gated by
     * showCompareCollections; here ProgressSupport.update follows a collection move, not an index
     * copy.
     */
    private void pasteAsChunkItem(final IndexGroupNode target,
            final ItemOperations layoutHelper) {

        final CollectionNode targetCollection = target.getCollectionNode();
        if (!this.pasteChecker.getIndexStates().buildStateForSelection(
                Selection.of(this.treeSelection.getSelectedData()), this.treeSelection.history).showCompareCollections) {
            return;
        }

        if (this.treeSelection.history.hasIndexes()) {
            layoutHelper.copyItems(
                    this.treeSelection.history.indexes, new ConnectionGroup(
                            targetCollection.getConnection(),
                            targetCollection.getDatabaseName(),
                            targetCollection.getName(),
                            NameChecks.listIndexNames(targetCollection)));
            t3.utils.logging.TelemetryReporter.INSTANCE.logIndexPaste();
        } else {
            layoutHelper.moveItems(this.treeSelection.history.collections, targetCollection);
            ProgressSupport.update(progress, false);
        }
    }

    /**
     * Returns false for a null connection or database name, for a null or empty user list, or when
     * reading users throws; the exception is logged and not rethrown.
     */
    private boolean hasUsers(final app.utils.connman.MongoServerConnection connection, final String db) {

        if ((null == connection) || (null == db)) {
            return false;
        }

        try {
            final List<?> users = this.appWindow.getMongoApp().getUserService().readUsers(connection, db);
            return null != users && !users.isEmpty();
        } catch (final Exception e) {
            Logger.error(String.format("Get users from [%s] connection, [%s] database.\n", connection, db) + e);
        }

        return false;
    }

    /**
     * A copied bucket named fs maps to the collections fs.files and fs.chunks in its database. It
     * is skipped unless both exist, so the two are always moved as a pair. With no complete pair,
     * nothing is moved.
     */
    private void copyDatabaseFiles(final DatabaseNode target) {
        List<CollectionNode> filesToCopy = new ArrayList<>();
        for (InfoLabelItem dbNode : (List<InfoLabelItem>) treeSelection.history.buckets) {
            final CollectionNode filesCollection = dbNode.getDatabaseNode().findCollection(dbNode.getName() + ".files");
            final CollectionNode chunksCollection = dbNode.getDatabaseNode().findCollection(
                    dbNode.getName() + ".chunks");

            if (null != filesCollection && null != chunksCollection) {
                filesToCopy.add(filesCollection);
                filesToCopy.add(chunksCollection);
            }
        }

        if (filesToCopy.isEmpty()) {
            return;
        }

        // Takes the layout helper from the window, since this method receives none.
        this.appWindow.getLayoutHelper().moveBetween(filesToCopy, null, target);
    }
}
