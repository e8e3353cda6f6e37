package app.searchindex.ui;

import java.util.List;
import java.util.function.Consumer;

import t3.common.oidc.Either;
import app.eldanex.gui.AppWindow;
import t3.searchindex.NotSupportedError;
import app.utils.connman.MongoServerConnection;
import t3.utils.swt.SwtUtils;

/// Helpers that decide and apply the index group updates resulting from an index action result.
final class IndexActions {

    private IndexActions() { }

    /// Applies `sl` to the matching index group node in the open connections tree and refreshes it.
    /// No-op when the result cannot be applied.
    static void applyAction(MongoServerConnection connection, String databaseName, String collectionName,
                            Either sl) {
        if (!canApply(sl)) {
            return;
        }

        applyToIndex(connection, databaseName, collectionName,
                (Consumer<IndexGroupNode>) group -> applyToDocument(group, sl));
    }

    /// @return whether `sl` carries an actionable result (a payload on success, or a
    ///     not-supported failure) and is therefore worth applying
    static boolean canApply(Either sl) {
        // A success with a null payload, or any failure other than not-supported, is skipped and
        // leaves the group unchanged.
        return sl.isRight() ? sl.getRight() != null : sl.getLeft() instanceof NotSupportedError;
    }

    /// Updates `group` according to the action outcome `sl`.
    static void applyToDocument(IndexGroupNode group, Either sl) {
        if (sl.isRight()) {
            // The success payload is cast to List without checking its type.
            group.setIndexes((List) sl.getRight());
        } else if (sl.getLeft() instanceof NotSupportedError) {
            // A not-supported failure empties the group rather than keeping stale indexes.
            group.resetToEmpty();
        }
    }

    /// Resolves the tree node (connection -> database -> collection -> group) matching the action's target, then hands its
    /// index group to `groupUpdater` and refreshes the affected subtree. Silently skipped when the tree is not loaded.
    private static void applyToIndex(MongoServerConnection connection, String databaseName, String collectionName,
                              java.util.function.Consumer groupUpdater) {
        if (connection == null) {
            return;
        }
        var openConnectionsTree = AppWindow.getInstance().getTreeView();
        // The connections tree may be absent or disposed, in which case nothing is updated.
        if (openConnectionsTree == null || SwtUtils.isNullOrDisposed(openConnectionsTree.getTree())) {
            return;
        }
        var database = openConnectionsTree.getDatabaseNode(connection, databaseName);
        // A missing database or collection node skips both the update and the refresh.
        var collection = database == null ? null : database.findCollection(collectionName);
        if (collection == null) {
            return;
        }
        var group = collection.getSearchIndexGroup();
        groupUpdater.accept(group);
        // Passing true also updates the labels of the group's existing items.
        openConnectionsTree.getTreeViewer().refresh(group, true);
    }
}
