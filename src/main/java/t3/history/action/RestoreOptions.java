/*
 * An immutable value naming one recorded history entry by its collection's history table and the
 * entry's id. Two instances are equal when both parts match, so they work as map or set keys.
 */
package t3.history.action;

import java.util.Objects;

/**
 * Points at one recorded history entry: the history table of its collection and the entry's id.
 */
public final class RestoreOptions {

    private final String tableName;
    private final long entryId;

    public RestoreOptions(String tableName, long entryId) {
        this.tableName = tableName;
        this.entryId = entryId;
    }

    public String getTableName() {
        return tableName;
    }

    public long getEntryId() {
        return entryId;
    }

    @Override
    public boolean equals(Object o) {
        // Both parts must match; a null table name equals only another null table name.
        return o instanceof RestoreOptions other && entryId == other.entryId && Objects.equals(tableName, other.tableName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tableName, entryId);
    }

    @Override
    public String toString() {
        return tableName + "#" + entryId;
    }
}
