/*
 * Forwards copy and move requests on connection-tree nodes to three helpers: an IndexCopier, a
 * CollectionAndViewCopier and a DatabaseCopier. Each method makes exactly one call on one of them
 * and adds no logic of its own. The DatabaseCopier is given the same CollectionAndViewCopier
 * instance, so mover must be built before linker.
 */
package app.eldanex.gui;

import java.util.List;

/**
 * Internal helper of AppWindow that delegates copy operations to the copier classes.
 */
final class ItemOperations {
    private final IndexCopier copier;
    private final CollectionAndViewCopier mover;
    private final DatabaseCopier linker;

    ItemOperations(AppWindow appWindow) {
        this.copier = new IndexCopier(appWindow);
        this.mover = new CollectionAndViewCopier(appWindow);
        this.linker = new DatabaseCopier(appWindow, this.mover);
    }

    void copyItems(List indexes, t3.utils.connlist.ConnectionGroup group) {
        this.copier.copyIndexes(indexes, group);
    }

    void moveItems(List nodes, t3.utils.connlist.CollectionNode folder) {
        this.mover.copyCollection(nodes, folder);
    }

    void moveToFolder(List nodes, t3.utils.connlist.ConnectionTreeNode database) {
        this.mover.copyCollectionsToDatabase(nodes, database);
    }

    boolean moveBetween(List connections, List nodes, t3.utils.connlist.DatabaseNode connection) {
        // The boolean comes unchanged from CollectionAndViewCopier.copyCollections.
        return this.mover.copyCollections(connections, nodes, connection);
    }

    void reset() {
        // Despite the name, this only forwards to copySelectedCollection.
        this.mover.copySelectedCollection();
    }

    void linkItems(t3.utils.connlist.ConnectionTreeNode folder, List connections) {
        this.linker.copyDatabases(folder, connections);
    }

    void linkBetween(
            t3.utils.connlist.DatabaseNode launchQueryAdapter,
            t3.utils.connlist.DatabaseNode table,
            LazyValue refreshExecutor) {
        this.linker.copyCollections(launchQueryAdapter, table, refreshExecutor);
    }
}
