/*
 * Holds the outcome of a list_collections call as given by the caller: the database name, one
 * described map per collection and a total count.
 */
package t3.mcp.tools;

import java.util.List;
import java.util.Map;

/**
 * The described collections of one database, as list_collections returns them.
 */
final class CollectionList {
    private final String database;
    private final List<Map<String, Object>> collections;
    /**
     * Set by the caller; nothing here checks it against the size of the collections list.
     */
    private final int totalCount;

    CollectionList(String database, List<Map<String, Object>> collections, int totalCount) {
        this.database = database;
        this.collections = collections;
        this.totalCount = totalCount;
    }

    String getDatabase() {
        return database;
    }

    List<Map<String, Object>> getCollections() {
        return collections;
    }

    int getTotalCount() {
        return totalCount;
    }
}
