package app.utils.docsview;

import app.utils.DocumentQueryResult;
import t3.utils.document.DocumentAttribute;
import t3.utils.hex.paging.PageResultListener;

/**
 * Callback listener for the document fetch.
 *
 */
class DocumentFetchCallback implements PageResultListener {

    /**
     * Request this fetch belongs to.
     */
    final RequestHandle request;

    /**
     * Id of the document.
     */
     final Object documentId;

     /**
      * Reference to the field to update with the query
      * result.
      */
     final DocumentAttribute callback;

    /**
     * Document view querying the document.
     */
    final DocumentsViewCallback documentsView;

     /**
      * Docs controller
      */
    final DocsController owner;

    /**
     * Default ctor.
     * @param request   Request this fetch belongs to.
     * @param documentView    Document view querying the document.
     * @param documentId    Id of the document.
     * @param callback  Reference to the field to update with the query result.
     */
    DocumentFetchCallback( DocsController owner, DocumentsViewCallback documentView,
                            RequestHandle request, Object documentId, DocumentAttribute callback ) {
        this.owner = owner;
        this.documentsView = documentView;
        this.request = request;
        this.documentId = documentId;
        this.callback = callback;
    }

    /** {@inheritDoc} */
    @Override
    public void onComplete( DocumentQueryResult result) {

        // Marshal to UI thread
        DocumentsViewCallback view = documentsView;
        // The lambda runs later on the UI thread, so the fields it needs are copied into locals
        // before it is queued.
        DocumentsViewCallback v = documentsView;
        RequestHandle req = this.request;
        Object id = this.documentId;
        DocumentAttribute at = this.callback;
        documentsView.asyncExecOnUiThread( ()-> {
            // A view that was disposed or moved on to another request drops the reply, so a late
            // answer never overwrites newer state.
            if(view.isDisposed()) {
                return;
            } else if (v.isCurrent(req) == false) {
                return;
            }

            // An empty result is reported as an error naming the id, because no document came back
            // to apply.
            if (result.getResults().isEmpty()) {
                String msg = "Failed to retrieve document with id '" +
                        id.toString() + "'";
                Exception failure = new Exception(msg);
                view.reportError("Failed to retrieve document", failure);
            } else {
                // Only the first item of the result is used; any further items are ignored.
                result.attachRequest(req);
                // Notify document view
                view.onFieldRenamed(at, result.getResults().getAt(0));
            }

            // Loading ends on both the error and the success path; the early returns above skip
            // it.
            view.clearStatus();
        });
    }

    /** {@inheritDoc} */
    @Override
    public void onAbort(DocumentQueryResult result) {
        // Marshal to UI thread
        DocumentsViewCallback view = documentsView;
        RequestHandle req = this.request;
        documentsView.asyncExecOnUiThread( ()-> {
            // Unlike the other callbacks, abort does not check for disposal first, only whether
            // the request is still current.
            if (view.isCurrent(req) == false) {
                return;
            }

            view.clearStatus();
        });
    }

    /** {@inheritDoc} */
    @Override
    public void onFailure(DocumentQueryResult result, Throwable e ) {
        // Marshal to UI thread
        DocumentsViewCallback view = documentsView;
        DocumentsViewCallback v = documentsView;
        RequestHandle req = this.request;
        documentsView.asyncExecOnUiThread( ()-> {
            if( view.isDisposed() ) {
                return;
            } else if ( v.isCurrent(req) == false ) {
                return;
            }

            // The error is reported before loading ends, matching the order used in onComplete.
            view.reportError( "Failed to retrieve documents", e );
            view.clearStatus();
        });
    }

}
