/*
 * Forwards the outcome of a document query to one callback on the UI thread, either as the first
 * document found or as an exception. Each of the three listener methods posts its work through the
 * UI host and drops it when the host no longer treats this request as current, so a late answer to
 * a replaced query never reaches the callback.
 */
package app.utils.docsview;

import java.util.function.BiConsumer;

import app.utils.DocumentQueryResult;
import t3.utils.document.DocumentAttribute;
import t3.utils.hex.paging.PageResultListener;

class QueryResultHandler implements PageResultListener {
    final DocumentsViewCallback uiHost;
    final RequestHandle query;
    final BiConsumer<DocumentAttribute, Throwable> callback;
    final DocsController owner;

    QueryResultHandler(DocsController owner, DocumentsViewCallback uiHost, RequestHandle query, BiConsumer<DocumentAttribute, Throwable> callback) {
        this.owner = owner;
        this.uiHost = uiHost;
        this.query = query;
        this.callback = callback;
    }

    /**
     * An empty container is reported as a "Document wasn't found." failure; otherwise the result
     * is registered with the request and only the document at index 0 is passed on, with a null
     * error.
     */
    @Override
    public void onComplete(DocumentQueryResult result) {
        var host = uiHost;
        DocumentsViewCallback checkHost = uiHost;
        RequestHandle pendingQuery = query;
        BiConsumer<DocumentAttribute, Throwable> resultCallback = callback;
        host.asyncExecOnUiThread(() -> {
            // The currency check runs when the posted task runs on the UI thread, not when the
            // result arrived.
            if (!checkHost.isCurrent(pendingQuery)) {
                return;
            }
            if (result.getContainer().isEmpty()) {
                resultCallback.accept(null, new Exception("Document wasn't found."));
            } else {
                result.register(pendingQuery);
                resultCallback.accept(result.getContainer().getAt(0), null);
            }
        });
    }

    @Override
    public void onAbort(DocumentQueryResult result) {
        var host = uiHost;
        DocumentsViewCallback checkHost = uiHost;
        RequestHandle pendingQuery = query;
        BiConsumer<DocumentAttribute, Throwable> resultCallback = callback;
        host.asyncExecOnUiThread(() -> {
            if (!checkHost.isCurrent(pendingQuery)) {
                return;
            }
            resultCallback.accept(null, new Exception("Query aborted"));
        });
    }

    @Override
    public void onFailure(DocumentQueryResult result, Throwable e) {
        var host = uiHost;
        DocumentsViewCallback checkHost = uiHost;
        RequestHandle pendingQuery = query;
        BiConsumer<DocumentAttribute, Throwable> resultCallback = callback;
        host.asyncExecOnUiThread(() -> {
            if (!checkHost.isCurrent(pendingQuery)) {
                return;
            }
            resultCallback.accept(null, e);
        });
    }
}
