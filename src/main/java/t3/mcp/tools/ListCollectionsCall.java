/*
 * Carries what a list_collections call needs from step to step: the collections found, the
 * connection to query further, the database name and whether per-collection stats are wanted.
 */
package t3.mcp.tools;

import java.util.List;

import app.utils.connman.MongoServerConnection;
import app.utils.connman.mongodb.CollectionInfo;

/**
 * State of one list_collections call: the collections found and whether stats are wanted.
 */
final class ListCollectionsCall {
    private final List<CollectionInfo> collections;
    private final MongoServerConnection connection;
    private final String database;
    /**
     * Fixed at construction, so the flag stays the same for the whole call.
     */
    private final boolean includeStats;

    ListCollectionsCall(List<CollectionInfo> collections, MongoServerConnection connection, String database, boolean includeStats) {
        this.collections = collections;
        this.connection = connection;
        this.database = database;
        this.includeStats = includeStats;
    }

    List<CollectionInfo> getCollections() {
        return collections;
    }

    MongoServerConnection getConnection() {
        return connection;
    }

    String getDatabase() {
        return database;
    }

    boolean isIncludeStats() {
        return includeStats;
    }
}
