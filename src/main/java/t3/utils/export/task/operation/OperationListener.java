package t3.utils.export.task.operation;

/**
 * Hears how an import or export run ends, and its progress.
 */
public interface OperationListener {

    /**
     * OperationJob calls exactly one of these three once per run, before the reader and writer are
     * closed.
     */
    void onSuccess(OperationResult result);

    void onCancelled(OperationResult result);

    void onFailed(OperationResult result, Throwable ex);

    /** A failure described by a message only; by default reported as a failure. */
    default void onFailedMessage(OperationResult result, String message) {
        onFailed(result, new Exception(message));
    }

    /**
     * Messages are ignored unless this is overridden.
     */
    default void onMessage(String message) {
    }

    /** done out of total (0 when not known), in the source's unit. */
    default void onProgress(long done, long total) {
    }
}
