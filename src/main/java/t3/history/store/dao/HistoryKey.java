package t3.history.store.dao;

import java.util.Objects;

/**
 * A collection that has history in a file: its database and collection names and the name its
 * history tables start with.
 */
public final class HistoryKey {

    private final String databaseName;
    private final String collectionName;
    private final String tableName;

    public HistoryKey(String databaseName, String collectionName, String tableName) {
        this.databaseName = databaseName;
        this.collectionName = collectionName;
        this.tableName = tableName;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public String getCollectionName() {
        return collectionName;
    }

    public String getTableName() {
        return tableName;
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hash use only tableName, which is the primary key of history_keys. Two keys
        // with the same table but different names count as one in a HashSet.
        return o instanceof HistoryKey other && Objects.equals(tableName, other.tableName);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(tableName);
    }
}
