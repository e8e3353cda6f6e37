package app.lens;

/**
 * Rejects a compare request 3T Lens cannot evaluate.
 */
final class CompareRuleException extends Exception {

    /**
     * @param message the reason shown to the user
     */
    CompareRuleException(String message) {
        // Has no cause, no suppression and no stack trace. Only the message is shown to the user.
        super(message, null, false, false);
    }
}
