package app.mongo.tools;

/**
 * The command line of a tool could not be built for the connection.
 */
public class ArgsException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so callers that build arguments need not declare it.
     */
    public ArgsException(String message) {
        super(message);
    }

    public ArgsException(String message, Throwable cause) {
        super(message, cause);
    }
}
