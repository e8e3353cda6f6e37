package t3.history.store.model;

/**
 * What the documents of a history preview are compared for: updated documents whose changes
 * would be undone, or deleted documents that would be put back.
 */
public enum PurgeInfo {
    Update, Delete
}
