package t3.restore.source.query;

/**
 * A stored history row could not be turned back into a document or change.
 */
public class CursorException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Keeps the failure that stopped the row from being read as the cause.
     */
    public CursorException(String message, Throwable cause) {
        super(message, cause);
    }
}
