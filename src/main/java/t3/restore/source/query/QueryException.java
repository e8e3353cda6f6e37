package t3.restore.source.query;

/**
 * Reading a collection's history failed: the history file or table could not be opened or queried.
 */
public class QueryException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * For failures with no underlying exception to carry.
     */
    public QueryException(String message) {
        super(message);
    }

    public QueryException(String message, Throwable cause) {
        super(message, cause);
    }
}
