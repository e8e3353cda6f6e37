package t3.mcp.tabs;

import java.util.UUID;

/**
 * Point-in-time description of one open tab (or of a virtual entry listed with the tabs): its id
 * and label, its kind, and the connection, database and collection it works on. Equal snapshots
 * mean nothing changed.
 */
public record GeneratedTarget(UUID tabId, String displayName, TabKind kind, boolean connectionActive,
                              String connectionId, String connectionName, String database, String collection) {

    /**
     * The accessors below are other names for the record components; several return the same
     * field.
     */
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

    public UUID getTabId() {
        return tabId;
    }

    public TabKind getTabType() {
        return kind;
    }

    public TabKind targetType() {
        return kind;
    }

    public String title() {
        return displayName;
    }

    /**
     * Returns the database name, not a resource.
     */
    public String resource() {
        return database;
    }

    /**
     * Returns the collection name, not a URL.
     */
    public String url() {
        return collection;
    }

    /**
     * Returns the tab kind; nothing here is specific to the connection.
     */
    public TabKind getConnectionKind() {
        return kind;
    }

    public UUID getUuid() {
        return tabId;
    }
}
