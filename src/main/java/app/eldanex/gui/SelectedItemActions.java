/*
 * Acts on the connection tree's selection. refreshSelection reloads the collection list of a
 * selected database or the indexes of a selected collection. openSelectedTab opens the current
 * operations view for the server, database and collection of the selected item. A collection
 * refresh also reads collection stats to report the document count to telemetry, unless a count
 * for that connection, database and collection key was already sent.
 */
package app.eldanex.gui;

import app.utils.connman.MongoServerConnection;
import t3.utils.document.DocumentAttribute;
import t3.utils.logging.TelemetryReporter;
import t3.utils.connlist.CollectionNode;
import t3.utils.connlist.ConnectionTreeNode;
import t3.utils.connlist.DatabaseNode;
import t3.utils.connlist.ObjectNode;
import t3.utils.connlist.ConnectionGroup;

/**
 * Refreshes the currently selected tree item, and opens object tabs from it.
 */
final class SelectedItemActions {
    private final OpenConnectionsTreeView treeSelection;
    private final AppWindow appWindow;

    SelectedItemActions(OpenConnectionsTreeView treeView, AppWindow appWindow) {
        this.treeSelection = treeView;
        this.appWindow = appWindow;
    }

    void refreshSelection() {
        Object[] selections = treeSelection.getSelectedData();
        // Works only when exactly one item is selected; items other than databases and collections
        // are ignored.
        if (selections == null || selections.length != 1) return;

        Object selection = selections[0];
        if(selection instanceof DatabaseNode) refreshDatabase((DatabaseNode)selection);
        else if(selection instanceof CollectionNode) refreshCollection((CollectionNode)selection);
    }

    private void refreshDatabase(DatabaseNode db) {
        MongoServerConnection co = db.getConnection();
        // Nodes without a connection are skipped.
        if (null == co) return;

        co.loadCollections(db.getName(), false, null);
    }

    private void refreshCollection(CollectionNode collection) {
        MongoServerConnection co = collection.getConnection();
        if (null == co) return;

        co.loadIndexes(collection.getDatabaseName(), collection.getName(), true, null);

        // A key such as Local.shop.orders is built from the connection tree node's name, the
        // database and the collection; stats are read only while telemetry reports no data sent
        // for this key.
        String logKey =
            collection.getConnectionTreeNode().getName() + "." + collection.getDatabaseName() + "." + collection
                    .getName();
        if (!TelemetryReporter.INSTANCE.isCollectionDataAlreadySent(logKey)) {
            co.getStatsReader().readCollectionStats(collection.getDatabaseName(), collection.getName(),
                    stats -> updateDocumentCount(stats, collection), failure -> {});
        }
    }

    /** Failures leave the count unsent. */
    private void updateDocumentCount(DocumentAttribute attribute, CollectionNode collection) {
        if (attribute != null) {
            Object cnt = attribute.getChildValue("count");
            // Only a numeric count is logged, narrowed with intValue.
            if (cnt instanceof Number) {
                TelemetryReporter.INSTANCE.logDocumentCount(collection, ((Number)cnt).intValue());
            }
        }
    }

    void openSelectedTab() {
        Object selected = treeSelection.getFirstSelected();
        if (selected == null) return;

        NavigationTarget target = resolveTarget(selected);
        // Selections that resolveTarget rejects open nothing.
        if (target == null) return;

        // A missing database or collection is passed to ConnectionGroup as a null name.
        appWindow.openCurrentOperations(appWindow.getTabFolder(),
            new ConnectionGroup(
                target.getConnection(),
                target.getDatabaseNode() != null
                ? target.getDatabaseNode().getName()
                : null,
                target.getCollectionNode() != null
                ? target.getCollectionNode().getName()
                : null,
                null));
    }

    /**
     * A server node gives its connection alone; a collection gives itself and its database; a
     * database or other object node gives its database. Anything else, or an unavailable database,
     * returns null, and database-level targets take the connection from the database's server
     * node.
     */
    private NavigationTarget resolveTarget(Object selected) {
        if (selected instanceof ConnectionTreeNode) {
            return new NavigationTarget(((ConnectionTreeNode)selected).getConnection(), null, null);
        }
        DatabaseNode db;
        CollectionNode collection = null;
        if (selected instanceof CollectionNode) {
            collection = (CollectionNode)selected;
            db = collection.getDatabaseNode();
        } else if (selected instanceof DatabaseNode) {
            db = (DatabaseNode)selected;
        } else if (selected instanceof ObjectNode) {
            db = ((ObjectNode)selected).getDatabaseNode();
        } else {
            return null;
        }
        if (db.isUnavailable()) return null;
        return new NavigationTarget(db.getServerNode().getConnection(), db, collection);
    }
}
