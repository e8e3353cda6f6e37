/*
 * Result of an operation as either a success flag or a failure cause. Built from a Throwable,
 * isSuccess is false and hasFailure true; new Outcome(false) has neither.
 */
package t3.common.oidc;

public class Outcome {

    private boolean success;
    private Throwable failure;

    public Outcome(Throwable failure) {
        this.failure = failure;
    }

    public Outcome(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    public Throwable getFailure() {
        return failure;
    }

    public boolean hasFailure() {
        return failure != null;
    }

}
