package app.utils.docsview;

import java.util.List;

import app.utils.DocumentMessages;
import t3.utils.sync.Side;
import t3.utils.sync.SyncPair;
import t3.utils.tasks.base.AbstractTask;
import t3.utils.sync.SyncChanges;

/**
 * Synchronize documents check-list task.
 */
class SyncDocumentsTask extends AbstractTask {

    /**
     * Source document view.
     */
     final SyncView documentView;

    /**
     * Original request
     */
     final RequestHandle request;

    /**
     * Set of changes.
     */
     final SyncChanges changes;

    /**
     * Document pairs to synchronize.
     */
     final List pairs;

    /**
     * Side of the sync location (source or target.)
     */
     final Side location;

     /**
      * Set of target/source documents to be removed.
      */
     final List removedDocuments;

     /**
      * When true shows a summary of the last action.
      **/
     final boolean showSummary;

     /**
      * If true, will always show the notification.
      */
      final boolean alwaysNotify;

    /**
     * Owner
     */
     final DocsController owner;

    /**
     * Default ctor.
     * @param documentView Source document view
     */
    SyncDocumentsTask( DocsController owner, SyncView documentView, RequestHandle request,
            SyncChanges changes, List pairs, Side location,
            List removedDocuments, boolean showSummary, boolean alwaysNotify ) {
        this.owner = owner;
        this.documentView = documentView;
        this.request = request;
        this.changes = changes;
        this.pairs = pairs;
        this.location = location;
        this.removedDocuments = removedDocuments;
        this.showSummary = showSummary;
        this.alwaysNotify = alwaysNotify;
    }

    @Override
    public void run() {
        if(documentView.isDisposed()) {
            return;
        } else if( documentView.isCurrent( request ) == false ) {
            return;
        }

        // Insert, sync selected documents from one location to the other.
        for (int i = 0; i < changes.getPairCount(); i++) {
            // The loop runs to changes.getPairCount(), so pairs must hold at least that many
            // entries or get throws.
            if (((SyncPair) pairs.get(i)).selected) {

                // With SOURCE, the source document receives data from the target; with TARGET, the
                // reverse.
                Object target = (location == Side.SOURCE) ? ((SyncPair) pairs.get(i)).sourceDocument : ((SyncPair) pairs.get(i)).targetDocument;
                Object source = (location == Side.SOURCE) ? ((SyncPair) pairs.get(i)).targetDocument : ((SyncPair) pairs.get(i)).sourceDocument;
                documentView.syncDocument( target, location, source );
            }
        }

        // Remove the specific documents from the set of documents
        for( int i = 0; i < changes.getRemovedCount(); i++ ) {
            // removedDocuments must hold at least getRemovedCount() entries.
            Object doc = removedDocuments.get( i );
            // Removals happen on the side opposite the sync location.
            Side oppositeSide = location.getOppositeLocation();
            documentView.removeDocument( doc, oppositeSide );
        }

        // Refresh after removals or failures; otherwise create the
        // synchronized documents directly in the view
        boolean refresh = false;
        if( showSummary ) {
            // Any removal forces a full refresh instead of adding documents one by one.
            if( changes.getRemovedCount() > 0 )
                refresh = true;
            else if( false == isFailed() ) {
                // Create added documents at the destination
                for( int i = 0; i < changes.getPairCount(); i++ ) {
                    SyncPair pair = (SyncPair) pairs.get( i );
                    if( pair.selected ) {
                        // The created document is taken from the same side the sync wrote into.
                        Object doc = (location == Side.SOURCE) ? pair.sourceDocument : pair.targetDocument;
                        documentView.createDocument( doc, location );
                    }
                }
            }
        }

        // A failure always forces a refresh, whether or not a summary is shown.
        if( isFailed() ) {
            refresh = true;
        }

        // Report errors
        if( changes.getConflictCount() > 0) {
            // Any earlier error message comes first, followed by the conflict count, for example
            // "3 documents couldn't be synchronized...".
            String msg = "";
            if( isFailed() ) {
                msg =  getErrorMessage() + "\n\n";
            }
            msg +=  DocumentMessages.describeCount( changes.getConflictCount(), "document" ) +
                    " couldn't be synchronized because another document with the same _id\n" +
                    "already existed in the " + (Side.TARGET.equals( location ) ? "source" : "target") +
                    " collection.";

            // The earlier error becomes the cause of the new one.
            addError( new Exception( msg, getError() ) );
        }

        // Build the summary message
        String summary="";
        // Summary text is built only for more than one pair; with a single pair and no removals it
        // stays empty.
        if( pairs.size() > 1 ) {
            summary = "Synchronized " +
                      DocumentMessages.describeAll( affectedCount, "document" ) +
                      " from " + (location == Side.SOURCE ? "source to target." : "target to source.");
        }
        if( changes.getRemovedCount() > 0) {
            // With SOURCE, the removed documents are described as target-only.
            String title = location == Side.SOURCE ? "target-only" : "source-only";
            title += " document";
            summary += "\nRemoved " + DocumentMessages.describeCount(changes.getRemovedCount(), title);
        }

        if( isFailed() ) {
            // The summary is appended to the error message, so the user sees what did go through.
            addError( new Exception( getErrorMessage() + "\n\n" + summary, getError() ) );
            documentView.reportError( "Failed to synchronize document", getError() );
            if(refresh)
                documentView.refresh();
        }
        else {
            // Loading ends only on the success path here; on failure, reportError runs instead.
            documentView.clearStatus();
            if(refresh)
                documentView.refresh();
            // The dialog appears only with summary text, and only when notifications are forced or
            // conflicts occurred.
            if( showSummary && false == summary.isEmpty() && (alwaysNotify || changes.getConflictCount() > 0) ){
                documentView.showMessage( "Synchronized Documents", summary  );
            }
        }
    }
}
