package t3.model;

import java.util.UUID;

import app.utils.connman.MongoConnectionManager;
import app.utils.connman.ConnectionSettings;

/**
 * A saved MongoDB connection (and optionally a database and collection) a task works on.
 */
public final class NodeRef {

    private final UUID connectionId;
    private final String database;
    /**
     * Database and collection may be null when the task works on a whole connection or database.
     */
    private final String collection;

    public NodeRef(UUID connectionId, String database, String collection) {
        this.connectionId = connectionId;
        this.database = database;
        this.collection = collection;
    }

    public UUID getConnectionId() {
        return connectionId;
    }

    public String getDatabase() {
        return database;
    }

    public String getCollection() {
        return collection;
    }

    /** The saved connection, or null when it was deleted. */
    public ConnectionSettings getConnection() {
        // A null id gives null without asking the manager.
        return connectionId == null ? null : MongoConnectionManager.getInstance().findConnection(connectionId);
    }
}
