package t3.git;

/**
 * Outcome of one git command: whether it succeeded, its combined output, whether trying again may
 * help, and how many commits the local branch is behind its remote (-1 when not counted).
 */
public record CommandResult(boolean success, String output, boolean retryable, int behindCount) {

    public CommandResult(boolean success, String output) {
        // -1 marks the behind count as not computed; results built here are never retryable.
        this(success, output, false, -1);
    }

    public CommandResult(boolean success, String output, boolean retryable) {
        this(success, output, retryable, -1);
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isRetryable() {
        return retryable;
    }

    /** The text shown to the user for this result. */
    public String getMessage() {
        return output;
    }
}
