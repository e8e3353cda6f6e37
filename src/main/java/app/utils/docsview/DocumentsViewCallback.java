package app.utils.docsview;

import app.utils.DocumentQueryResult;
import t3.utils.document.DocumentAttribute;
import t3.utils.document.DocumentNode;

/**
 * Receives results of document operations; every callback checks isDisposed first so a closed view
 * is never touched.
 */
public interface DocumentsViewCallback extends UiExecutor, MessageReporter {

    boolean isDisposed();

    /** The request whose results the view waits for; null when none runs. */
    RequestHandle getCurrentRequest();

    void setCurrentRequest(RequestHandle request);

    /** True when the request is the view's current one; results of other requests are dropped. */
    default boolean isCurrent(RequestHandle request) {
        return request != null && request == getCurrentRequest();
    }

    /** Ends the running operation: the busy state, the status and progress bar. */
    void clearStatus();

    void onDocumentRemoved(DocumentNode document);

    default void onDocumentSaved(DocumentNode document) {
    }

    void onDocumentEvent(DocumentNode document, ChangeKind kind);

    void onDocumentUpdated(DocumentNode document);

    void reportValueFailure(DocumentNode document, Object saveRequest, Throwable failure);

    void reportFailure(DocumentNode document, String message, Throwable failure);

    /**
     * Default reset only ends the pending operation; implementations that keep stale rows must
     * override.
     */
    default void resetView(DocumentQueryResult result) {
        clearStatus();
    }

    void onFieldChanged(final DocumentAttribute attr);

    void refresh();

    void onFieldRenamed(final DocumentAttribute parent, final DocumentAttribute field);

    default void onQueryResult(DocumentQueryResult result, boolean append) {
    }

    /**
     * Reports the error first, then resets so the busy state is cleared even on failure.
     */
    default void onQueryError(DocumentQueryResult result, Throwable throwable) {
        showErrorDialog("Query Failed", "Failed to retrieve documents", throwable);
        resetView(result);
    }

    /** A value was saved by a set-value task; comparison views refresh their difference marks. */
    default void onValueSaved(DocumentNode document) {
    }
}
