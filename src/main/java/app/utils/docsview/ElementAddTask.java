package app.utils.docsview;

import t3.utils.document.DocumentElement;
import t3.utils.document.DocumentNode;
import t3.utils.tasks.base.AbstractTask;

/**
 * Task that adds a document to an element when the
 * operation succeeded, or reports the error otherwise.
 */
class ElementAddTask extends AbstractTask {

    /**
     * Owner
     */
     final DocsController owner;

    /**
     * Source documents view.
     */
     final DocumentsViewCallback documentsView;

    /**
     * Error message if the document insertion fails.
     */
     final String failureTitle;

    /**
     * Element being added.
     */
     final DocumentElement element;

     /**
      * Document being added.
      */
     final DocumentNode document;

    /**
     * The task runs after the insert finishes; isFailed and getError report that outcome.
     */
    ElementAddTask(DocsController owner, DocumentsViewCallback documentsView,
               String failureTitle, DocumentElement element, DocumentNode document ) {
        this.owner = owner;
        this.documentsView = documentsView;
        this.failureTitle = failureTitle;
        this.element = element;
        this.document = document;
    }

    @Override
    public void run() {
        // Nothing is done once the view is disposed, not even endLoading.
        if(documentsView.isDisposed()) {
            return;
        }

        if( isFailed() ) {
            documentsView.reportError( failureTitle, getError() );
        }
        else {
            // The document is added to the element before the view is notified, so listeners see
            // the updated element.
            element.addElement( document );
            documentsView.onDocumentEvent(element, ChangeKind.ELEMENT_ADDED);
            documentsView.onDocumentSaved(document);
        }
        // Loading ends on both the failure and the success path.
        documentsView.clearStatus();
    }
}
