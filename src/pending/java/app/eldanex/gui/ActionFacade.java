package app.eldanex.gui;

import java.util.List;

/**
 * Single entry point that forwards tree, document and database actions to per-area handlers, all
 * created with the same window.
 */
public class ActionFacade {

    private final TreeItemActions collectionActions;
    private final DocumentActions documentActions;
    private final CollectionActionNotifier fieldActions;
    private final DatabaseActions databaseActions;
    private final ViewActionHandler connectionActions;
    private final TreeItemRefresher indexActions;
    private final DatabaseTreeUpdater errorActions;

    /**
     * Every handler is built once here and kept for the facade's lifetime.
     */
    public ActionFacade(AppWindow appWindow) {
        this.collectionActions = new TreeItemActions(appWindow);
        this.documentActions = new DocumentActions(appWindow);
        this.fieldActions = new CollectionActionNotifier(appWindow);
        this.databaseActions = new DatabaseActions(appWindow);
        this.connectionActions = new ViewActionHandler(appWindow);
        this.indexActions = new TreeItemRefresher(appWindow);
        this.errorActions = new DatabaseTreeUpdater(appWindow);
    }

    public void onCollectionSelected(t3.utils.connlist.CollectionNode node) {
        databaseActions.rename(node);
    }

    public void refreshAll(List items) {
        databaseActions.deleteItems(items);
    }

    public void updateTasks(List items) {
        indexActions.refreshItems(items);
    }

    public void runWithName(ActionTarget target, String name) {
        collectionActions.notifyRenamed(target, name);
    }

    public void runWithNames(ActionTarget target, String name, String other) {
        collectionActions.renameNode(target, name, other);
    }

    public void runWithList(ActionTarget target, List items) {
        collectionActions.deleteNodes(target, items);
    }

    public void runWithFilter(ActionTarget target, t3.utils.documents.model.DocumentFilter filter) {
        documentActions.insertDocument(target, filter);
    }

    public void runWithNameAndFilter(ActionTarget target, String name, t3.utils.documents.model.DocumentFilter filter) {
        documentActions.updateDocument(target, name, filter);
    }

    public void copyItems(ActionTarget target, List items) {
        documentActions.removeDocuments(target, items);
    }

    public void runWithDocument(ActionTarget target, t3.utils.documents.model.DocumentRef document) {
        fieldActions.notifyCreated(target, document);
    }

    public void deleteWithDocument(ActionTarget target, t3.utils.documents.model.DocumentRef document) {
        fieldActions.notifyUpdated(target, document);
    }

    public void deleteItems(ActionTarget target, List items) {
        fieldActions.notifyRemoved(target, items);
    }

    public void renameItem(t3.utils.connlist.RevealTarget revealTarget, String name) {
        databaseActions.renameItem(revealTarget, name);
    }

    public void openItem(t3.utils.connlist.DatabaseNode node, ItemOptions options) {
        databaseActions.createFromDialog(node, options);
    }

    public void connectItem(ConnectionTarget connTarget, app.utils.connman.ServerCommandFactory factory, boolean flag) {
        connectionActions.openView(connTarget, factory, flag);
    }

    public void disconnectItem(ConnectionTarget connTarget, app.utils.connman.ServerCommandFactory factory, boolean flag) {
        connectionActions.updateView(connTarget, factory, flag);
    }

    public void setItemName(t3.utils.connlist.DatabaseNode node, String name) {
        databaseActions.createGridFsFiles(node, name);
    }

    /**
     * Routes to onDatabaseAdded.
     */
    public void reportProblem(t3.utils.connlist.ConnectionTreeNode treeNode, String message) {
        errorActions.onDatabaseAdded(treeNode, message);
    }

    public void reportError(Throwable error) {
        errorActions.onAddFailed(error);
    }

    public void onDatabasesRemoved(List items) {
        errorActions.onDatabasesRemoved(items);
    }

    public void logError(Throwable error) {
        errorActions.onDropFailed(error);
    }

    public void refreshIndex(t3.utils.connlist.IndexNode indexNode) {
        indexActions.updateAfterEdit(indexNode);
    }
}
