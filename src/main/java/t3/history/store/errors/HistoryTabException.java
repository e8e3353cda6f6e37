package t3.history.store.errors;

/**
 * The Collection History tab could not be opened: the history of the collection could not be read.
 */
public class HistoryTabException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Keeps the cause, so the read error stays in the stack trace.
     */
    public HistoryTabException(String message, Throwable cause) {
        super(message, cause);
    }
}
