package t3.history.model;

/**
 * A write whose changed documents are kept in the collection history.
 */
public enum HistoryOperation {
    /**
     * Only Delete is told apart: it picks the deletion setting and the Delete action, and anything
     * else is recorded as an update.
     */
    Update, Delete
}
