package t3.mcp.tabs;

import java.util.UUID;

/**
 * Point-in-time description of one open tab (or of a virtual entry listed with the tabs): its id
 * and label, its kind, and the connection, database and collection it works on. Equal snapshots
 * mean nothing changed.
 */
public record GeneratedTarget(UUID tabId, String displayName, TabKind kind, boolean connectionActive,
                              String connectionId, String connectionName, String database, String collection) {

    public UUID id() {
        return tabId;
    }

    public String name() {
        return displayName;
    }

    public TabKind type() {
        return kind;
    }

    public TabKind tabKind() {
        return kind;
    }

    public boolean connectionAvailable() {
        return connectionActive;
    }

    public String databaseName() {
        return database;
    }

    public String collectionName() {
        return collection;
    }
}
