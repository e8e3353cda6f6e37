/*
 * Forwards GUI events to seven helper objects: collection refreshes, item removal, stored
 * function, user and role changes, connect and disconnect, database add and remove, and index
 * edits. All seven helpers are built once in the constructor from the same AppWindow. Each public
 * method is a single delegation with no logic of its own, and the facade keeps no state beyond the
 * final helper references. Several method pairs reach the same helper call, so callers may use
 * either name.
 */
package app.eldanex.gui;

import java.util.List;

public class ActionFacade {

    private final TreeItemActions collectionActions;
    private final DocumentActions documentActions;
    private final CollectionActionNotifier fieldActions;
    private final DatabaseActions databaseActions;
    private final ViewActionHandler connectionActions;
    private final TreeItemRefresher indexActions;
    private final DatabaseTreeUpdater errorActions;

    /**
     * Every helper receives the same window, and each facade owns its own instances, so two
     * facades on one window do not share helpers.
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

    /** A collection changed on the server: its open tabs are refreshed. */
    public void refreshCollection(t3.utils.connlist.CollectionNode node) {
        // Only the node is passed on, and the delegate is the database helper's rename, not a
        // tab-specific call.
        databaseActions.rename(node);
    }

    public void removeItems(List items) {
        databaseActions.deleteItems(items);
    }

    public void refreshItems(List items) {
        indexActions.refreshItems(items);
    }

    // Stored functions (the function manager and the tree's Functions folders).

    public void notifySaved(ActionTarget target, String name) {
        // A save is reported to the tree-item helper as notifyRenamed with only the new name,
        // unlike the two-name rename calls below.
        collectionActions.notifyRenamed(target, name);
    }

    /**
     * notifyRenamed and functionRenamed both end in renameNode with the same arguments, so they
     * are interchangeable.
     */
    public void notifyRenamed(ActionTarget target, String name, String other) {
        collectionActions.renameNode(target, name, other);
    }

    public void functionRenamed(ActionTarget target, String name, String other) {
        collectionActions.renameNode(target, name, other);
    }

    /**
     * notifyRemoved and functionsRemoved are equivalent; both pass the raw, untyped list straight
     * to deleteNodes.
     */
    public void notifyRemoved(ActionTarget target, List items) {
        collectionActions.deleteNodes(target, items);
    }

    public void functionsRemoved(ActionTarget target, List items) {
        collectionActions.deleteNodes(target, items);
    }

    // Users (the Users folders and the open user tabs).

    public void userAdded(ActionTarget target, t3.utils.access.UserInfo user) {
        // User events all go to the document helper: insert, update keyed by name, and removal of
        // a list of names.
        documentActions.insertDocument(target, user);
    }

    public void userUpdated(ActionTarget target, String name, t3.utils.access.UserInfo user) {
        documentActions.updateDocument(target, name, user);
    }

    public void usersDropped(ActionTarget target, List names) {
        documentActions.removeDocuments(target, names);
    }

    // Roles (the Roles folders and the open role tabs).

    public void roleAdded(ActionTarget target, t3.utils.access.Role role) {
        // roleAdded and fireInserted are the same call, as are roleUpdated/fireUpdated and
        // rolesRemoved/fireRemoved below.
        fieldActions.notifyCreated(target, role);
    }

    public void fireInserted(ActionTarget target, t3.utils.access.Role role) {
        fieldActions.notifyCreated(target, role);
    }

    public void roleUpdated(ActionTarget target, t3.utils.access.Role role) {
        fieldActions.notifyUpdated(target, role);
    }

    public void fireUpdated(ActionTarget target, t3.utils.access.Role role) {
        fieldActions.notifyUpdated(target, role);
    }

    public void rolesRemoved(ActionTarget target, List names) {
        fieldActions.notifyRemoved(target, names);
    }

    public void fireRemoved(ActionTarget target, List names) {
        fieldActions.notifyRemoved(target, names);
    }

    /** A collection or view was renamed: its tree node and the connection's cache follow. */
    public void renameCollection(t3.utils.connlist.RevealTarget revealTarget, String name) {
        // Delegates to renameItem on the database helper with the reveal target unchanged.
        databaseActions.renameItem(revealTarget, name);
    }

    public void openItem(t3.utils.connlist.DatabaseNode node, ItemOptions options) {
        databaseActions.createFromDialog(node, options);
    }

    /**
     * The flag is forwarded untouched: connectItem calls openView and disconnectItem calls
     * updateView, with the same argument shape.
     */
    public void connectItem(ConnectionTarget connTarget, app.utils.connman.ServerCommandFactory factory, boolean flag) {
        connectionActions.openView(connTarget, factory, flag);
    }

    public void disconnectItem(ConnectionTarget connTarget, app.utils.connman.ServerCommandFactory factory, boolean flag) {
        connectionActions.updateView(connTarget, factory, flag);
    }

    public void addBucket(t3.utils.connlist.DatabaseNode node, String name) {
        databaseActions.createGridFsFiles(node, name);
    }

    /**
     * Adds a database node under the connection node.
     */
    public void addChild(t3.utils.connlist.ConnectionTreeNode treeNode, String databaseName) {
        // The database-added, add-failed, removed and drop-failed events below all go to one
        // helper, the one built from DatabaseTreeUpdater.
        errorActions.onDatabaseAdded(treeNode, databaseName);
    }

    public void reportError(Throwable error) {
        // reportError and logError both take a throwable but reach different handlers: onAddFailed
        // here and onDropFailed for logError.
        errorActions.onAddFailed(error);
    }

    public void onDatabasesRemoved(List items) {
        errorActions.onDatabasesRemoved(items);
    }

    public void logError(Throwable error) {
        errorActions.onDropFailed(error);
    }

    public void updateIndex(t3.utils.connlist.IndexNode indexNode) {
        indexActions.updateAfterEdit(indexNode);
    }
}
