/*
 * Carries one history row as immutable values: the constructor stores every field once, the
 * getters hand them back unchanged, and getRestoreOptions pairs the table name with the id to
 * describe the restore of this entry.
 */
package t3.history.store.model;

import java.time.LocalDateTime;

import t3.history.action.ActionType;
import t3.history.action.RestoreOptions;

/**
 * One recorded write on a collection, as stored in its history table.
 */
public class HistoryEntry {

    private final String tableName;
    private final long id;
    private final LocalDateTime createdAt;
    private final ActionType action;
    private final String query;
    private final String description;
    private final int documentCount;

    /**
     * Values are stored as given, with no null or range checks, so a null action or query stays
     * null.
     */
    public HistoryEntry(String tableName, long id, LocalDateTime createdAt, ActionType action, String query,
            String description, int documentCount) {
        this.tableName = tableName;
        this.id = id;
        this.createdAt = createdAt;
        this.action = action;
        this.query = query;
        this.description = description;
        this.documentCount = documentCount;
    }

    public String getTableName() {
        return tableName;
    }

    public long getId() {
        return id;
    }

    public LocalDateTime getCreatedAt() {
        return createdAt;
    }

    public ActionType getAction() {
        return action;
    }

    public String getQuery() {
        return query;
    }

    public String getDescription() {
        return description;
    }

    public int getDocumentCount() {
        return documentCount;
    }

    /**
     * A new RestoreOptions is built on each call from the table name and id only; the other fields
     * play no part.
     */
    public RestoreOptions getRestoreOptions() {
        return new RestoreOptions(tableName, id);
    }
}
