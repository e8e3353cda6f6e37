package app.lens;

/**
 * Rejects a request 3T Lens cannot express; the message names the reason.
 */
final class ExportException extends Exception {

    /**
     * @param message the reason shown to the user
     */
    ExportException(String message) {
        // Has no cause, no suppression and no stack trace. Only the message is shown to the user.
        super(message, null, false, false);
    }
}
