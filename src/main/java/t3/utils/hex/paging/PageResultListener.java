package t3.utils.hex.paging;

import app.utils.DocumentQueryResult;

/**
 * Callback interface for receiving completion, cancellation, or failure
 * notifications from a page-fetcher strategy.
 *
 */
public interface PageResultListener {

    /**
     * Called when the fetcher has collected the page without
     * interruption.
     *
     * @param result the masked page result for the completed fetch
     */
    void onComplete(DocumentQueryResult result);

    /**
     * Called when the fetcher was cancelled or its background thread was
     * interrupted before the page filled up.
     *
     * @param partial the masked partial result accumulated before the abort
     */
    void onAbort(DocumentQueryResult partial);

    /**
     * Receives a message with a number. Implementations that do not
     * handle it ignore the call (the default).
     *
     * @param message the message
     * @param value   the number sent with the message
     */
    default void onNotice(final String message, final int value) {
        // no-op by default
    }

    /**
     * Reports a page failure.
     *
     * @param partial the masked partial result accumulated before the failure
     * @param error   the exception that caused the failure
     */
    void onFailure(DocumentQueryResult partial, Throwable error);

    default void onFailureMessage(final DocumentQueryResult partial, final String message) {
        // Wraps the text in a plain exception, so the failure carries no cause.
        onFailure(partial, new Exception(message));
    }
}
