package t3.history.action;

/**
 * The kind of write a collection history entry recorded.
 */
public enum ActionType {
    /**
     * name() is shown in the history table and, lowercased, in the restore prompt.
     */
    Update, Delete
}
