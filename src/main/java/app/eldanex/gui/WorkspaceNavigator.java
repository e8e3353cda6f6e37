package app.eldanex.gui;

import java.util.UUID;

import t3.utils.connlist.CollectionNode;
import t3.utils.connlist.ConnectionTreeNode;
import t3.utils.connlist.DatabaseNode;
import t3.utils.connlist.IndexGroupNode;
import t3.utils.connlist.RevealTarget;
import app.utils.connman.MongoServerConnection;
import t3.utils.settings.AiSettingsChecker;

/**
 * Utility for connection-based selection handling in the connection tree.
 */
public final class WorkspaceNavigator
{
    private WorkspaceNavigator() {
        // utility class
    }

    /**
     * Selects the connection node for the given connection UUID.
     *
     * @param appWindow the application window
     * @param uuid the connection UUID
     */
    public static void selectByUuid(final AppWindow appWindow, final UUID uuid) {
        // Selection does nothing at all while the checker reports the feature disabled.
        if (!AiSettingsChecker.getInstance().isEnabled()) {
            return;
        }
        if (uuid == null) {
            return;
        }
        ConnectionTreeNode node = findDatabaseByUuid(appWindow, uuid);
        if (node == null) {
            return;
        }
        // Selects the top-level connection node; the second argument is true here.
        appWindow.getLayoutManager().getTreeView().setSelectedItem(node, true);
    }

    /**
     * Selects the connection node for the given connection.
     *
     * @param appWindow the application window
     * @param connection the connection to select
     */
    public static void selectByConnection(final AppWindow appWindow, final MongoServerConnection connection) {
        selectByUuid(appWindow, connection == null ? null : connection.getUuid());
    }

    /**
     * Despite the name, this matches top-level connection nodes by the UUID of their connection
     * and returns the first match. Nodes with no connection never match.
     */
    private static ConnectionTreeNode findDatabaseByUuid(final AppWindow appWindow, final UUID uuid) {
        for (Object server : appWindow.getMongoApp().getConnectionNodes()) {
            if (!(server instanceof ConnectionTreeNode)) {
                continue;
            }
            ConnectionTreeNode node = (ConnectionTreeNode)server;
            UUID current = node.getConnection() == null ? null : node.getConnection().getUuid();
            if (uuid.equals(current)) {
                return node;
            }
        }
        return null;
    }

    /**
     * Selects the database node with the given name for the given connection UUID.
     *
     * @param appWindow the application window
     * @param uuid the connection UUID
     * @param collection the database name to select
     */
    public static void selectCollection(
            final AppWindow appWindow,
            final UUID uuid,
            final String collection) {
        if (!AiSettingsChecker.getInstance().isEnabled()) {
            return;
        }
        if (uuid == null) {
            return;
        }
        ConnectionTreeNode connectionNode = findDatabaseByUuid(appWindow, uuid);
        if (connectionNode == null) {
            return;
        }
        // The collection argument is used as a database name here.
        DatabaseNode databaseNode = connectionNode.findDatabase(collection);
        if (databaseNode == null) {
            return;
        }
        appWindow.getLayoutManager().getTreeView().setSelectedItem(databaseNode, true);
    }

    /**
     * Selects the database node with the given name for the given connection.
     *
     * @param appWindow the application window
     * @param connection the connection to select
     * @param collection the database name to select
     */
    public static void selectCollectionByConnection(
            final AppWindow appWindow,
            final MongoServerConnection connection,
            final String collection) {
        selectCollection(appWindow, connection == null ? null : connection.getUuid(), collection);
    }

    /**
     * Selects the given database and collection for the given connection.
     *
     * @param appWindow the application window
     * @param connection the connection to select
     * @param databaseName the database name to select
     * @param collectionName the collection name to select
     */
    public static void selectTargetByConnection(
            final AppWindow appWindow,
            final MongoServerConnection connection,
            final String databaseName,
            final String collectionName) {
        selectTarget(appWindow, connection == null ? null : connection.getUuid(), databaseName, collectionName);
    }

    /**
     * Selects the given database and collection for the given connection UUID, falling back to
     * the nearest navigable parent node when needed.
     *
     * @param appWindow the application window
     * @param uuid the connection UUID
     * @param databaseName the database name to select
     * @param collectionName the collection name to select
     */
    public static void selectTarget(
            final AppWindow appWindow,
            final UUID uuid,
            final String databaseName,
            final String collectionName) {
        // Falls back step by step: database and collection, then database only, then the
        // connection. Each step still checks that the feature is enabled.
        SelectionTarget target = new SelectionTarget(databaseName, collectionName);
        if (hasFullTarget(uuid, target)) {
            selectFullTarget(appWindow, uuid, databaseName, collectionName);
            return;
        }
        // Reached when the collection name is null, so only the database is selected.
        if (hasCollectionTarget(uuid, databaseName)) {
            selectCollection(appWindow, uuid, databaseName);
            return;
        }
        selectByUuid(appWindow, uuid);
    }

    /**
     * Selects the given database and collection for the given connection.
     *
     * @param appWindow the application window
     * @param connection the connection to select
     * @param databaseName the database name to select
     * @param collectionName the collection name to select
     */
    public static void selectFullTargetByConnection(
            final AppWindow appWindow,
            final MongoServerConnection connection,
            final String databaseName,
            final String collectionName) {
        selectFullTarget(
                appWindow,
                connection == null ? null : connection.getUuid(),
                databaseName,
                collectionName);
    }

    /**
     * Selects the given database and collection for the given connection UUID.
     *
     * @param appWindow the application window
     * @param uuid the connection UUID
     * @param databaseName the database name to select
     * @param collectionName the collection name to select
     */
    public static void selectFullTarget(
            final AppWindow appWindow,
            final UUID uuid,
            final String databaseName,
            final String collectionName) {
        SelectionTarget target = new SelectionTarget(databaseName, collectionName);
        if (!canSelectTarget(uuid, target)) {
            return;
        }
        ConnectionTreeNode connectionNode = findDatabaseByUuid(appWindow, uuid);
        if (connectionNode == null) {
            return;
        }
        DatabaseNode databaseNode = connectionNode.findDatabase(databaseName);
        if (databaseNode == null) {
            return;
        }
        // Tries a collection first and then any child with that name; when neither exists the
        // database is selected with false instead.
        applySelection(appWindow, databaseNode, resolveRevealTarget(databaseNode, target));
    }

    private static boolean hasFullTarget(final UUID uuid, final SelectionTarget target) {
        return uuid != null && target.database() != null && target.collection() != null;
    }

    private static boolean hasCollectionTarget(final UUID uuid, final String databaseName) {
        return uuid != null && databaseName != null;
    }

    private static boolean canSelectTarget(final UUID uuid, final SelectionTarget target) {
        if (!AiSettingsChecker.getInstance().isEnabled()) {
            return false;
        }
        return uuid != null && target.database() != null && target.collection() != null;
    }

    private static RevealTarget resolveRevealTarget(
            final DatabaseNode databaseNode,
            final SelectionTarget target) {
        CollectionNode collectionNode = databaseNode.findCollection(target.collection());
        // Fallback for names that are not regular collections, looked up among the database's
        // children.
        return collectionNode != null ? collectionNode : databaseNode.findChild(target.collection());
    }

    private static void applySelection(
            final AppWindow appWindow,
            final DatabaseNode databaseNode,
            final RevealTarget revealTarget) {
        if (revealTarget == null) {
            appWindow.getLayoutManager().getTreeView().setSelectedItem(databaseNode, false);
            return;
        }
        appWindow.getLayoutManager().getTreeView().setSelectedItem(revealTarget, true);
    }

    /**
     * Selects the collection of the given database for the given connection.
     *
     * @param appWindow the application window
     * @param connection the connection to select
     * @param databaseName the database name to select
     * @param collectionName the collection name to select
     */
    public static void selectNestedByConnection(
            final AppWindow appWindow,
            final MongoServerConnection connection,
            final String databaseName,
            final String collectionName) {
        SelectionTarget target = new SelectionTarget(databaseName, collectionName);
        if (!hasConnectionTarget(connection, target)) {
            return;
        }
        // The connection is known to be non-null here because hasConnectionTarget checked it.
        UUID uuid = connection.getUuid();
        if (uuid == null) {
            return;
        }

        ConnectionTreeNode connectionNode = findDatabaseByUuid(appWindow, uuid);
        if (connectionNode == null) {
            return;
        }
        DatabaseNode databaseNode = connectionNode.findDatabase(databaseName);
        if (databaseNode == null) {
            // When the database is missing the selection falls back to the connection; when the
            // collection is missing it falls back to the database.
            appWindow.getLayoutManager().getTreeView().setSelectedItem(connectionNode, false);
            return;
        }
        CollectionNode collectionNode = databaseNode.findCollection(target.collection());
        if (collectionNode == null) {
            appWindow.getLayoutManager().getTreeView().setSelectedItem(databaseNode, false);
            return;
        }

        selectCollectionNode(appWindow, collectionNode, target.collection());
    }

    private static boolean hasConnectionTarget(
            final MongoServerConnection connection,
            final SelectionTarget target) {
        if (!AiSettingsChecker.getInstance().isEnabled()) {
            return false;
        }
        return connection != null && target.database() != null && target.collection() != null;
    }

    private static void selectCollectionNode(
            final AppWindow appWindow,
            final CollectionNode collectionNode,
            final String collection) {
        IndexGroupNode target = collectionNode.getIndexGroup();
        // With no index group the collection node itself is passed as the selection element.
        Object selection = target != null ? target : collectionNode;
        appWindow.getLayoutManager().getTreeView().setSelectedItem(selection, true);
    }

    /**
     * Clears the active connection tree selection.
     *
     * @param appWindow the application window
     */
    public static void clearSelection(final AppWindow appWindow) {
        // Null with false clears the selection.
        appWindow.getLayoutManager().getTreeView().setSelectedItem(null, false);
    }
}
