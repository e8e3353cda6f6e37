/*
 * Sends a delete for the documents that match a filter to the owner's view controller, then
 * reports how it went. startDelete starts the delete. notifyDeleted later turns the outcome into a
 * message, sent to the error consumer or to the success consumer.
 */
package app.utils.docsview;

import com.mongodb.client.result.DeleteResult;

import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.bson.Document;

/**
 * Initiates document deletion
 */
class DeleteDocumentsCallback implements DeleteRequest {

    final Document documentFilter;
    final BiConsumer errorConsumer;
    final Consumer successConsumer;
    final DocumentRemover owner;

    DeleteDocumentsCallback(DocumentRemover owner, Document documentFilter, BiConsumer errorConsumer, Consumer successConsumer) {
        this.owner = owner;
        this.documentFilter = documentFilter;
        this.errorConsumer = errorConsumer;
        this.successConsumer = successConsumer;
    }

    @Override
    public CompletableFuture startDelete() {
        // Connection, database and collection are read from the owner's view when the delete
        // starts, not when this object is built.
        return owner.view.controller.deleteDocuments(owner.view.getConnection(), owner.view.database, owner.view.collection, documentFilter);
    }

    @Override
    public boolean accepts(Object result) {
        return true;
    }

    @Override
    public com.mongodb.client.result.DeleteResult unwrapResult(Object result) {
        return (com.mongodb.client.result.DeleteResult) result;
    }

    @Override
    public void notifyDeleted(Object deleted, Throwable e) {
        com.mongodb.client.result.DeleteResult result = (com.mongodb.client.result.DeleteResult) deleted;
        // A non-null throwable always goes to the error consumer. Otherwise the count is reported,
        // e.g. "3 document(s) deleted."
        if (e != null) {
            errorConsumer.accept("Failed to delete (all) documents: 0 documents deleted", e);
        } else {
            successConsumer.accept(result.getDeletedCount() + " document(s) deleted.");
        }
    }

}
