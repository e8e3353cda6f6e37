package app.mongo.tools;

/**
 * An external MongoDB tool could not be used: missing, not executable, unknown version, or it
 * failed to start.
 */
public class MongoToolException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public MongoToolException(String message) {
        super(message);
    }

    public MongoToolException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The message becomes the cause's toString(), as with any RuntimeException built from a cause.
     */
    public MongoToolException(Throwable cause) {
        super(cause);
    }
}
