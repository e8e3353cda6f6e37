package app.utils.docsview;

import com.mongodb.client.result.DeleteResult;

import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.bson.Document;

/**
 * Initiates document deletion
 */
class DeleteDocumentsCallback implements CallbackSink<DeleteResult> {

    final Document documentFilter;
    final BiConsumer errorConsumer;
    final Consumer successConsumer;
    final DeleteOwner owner;

    DeleteDocumentsCallback(DeleteOwner owner, Document documentFilter, BiConsumer errorConsumer, Consumer successConsumer) {
        this.owner = owner;
        this.documentFilter = documentFilter;
        this.errorConsumer = errorConsumer;
        this.successConsumer = successConsumer;
    }

    @Override
    public CompletableFuture startDelete() {
        return owner.context.documentService.deleteDocuments(owner.context.getConnection(), owner.context.database, owner.context.collection, documentFilter);
    }

    @Override
    public boolean accepts(DeleteResult result) {
        return true;
    }

    @Override
    public com.mongodb.client.result.DeleteResult unwrapResult(com.mongodb.client.result.DeleteResult result) {
        return result;
    }

    /**
     * An error reports failure through errorConsumer; otherwise the deleted count from the result
     * goes to successConsumer.
     */
    @Override
    public void notifyDeleted(com.mongodb.client.result.DeleteResult result, Throwable e) {
        if (e != null) {
            // The message states zero deletions whenever an exception is passed, whatever the
            // server did.
            errorConsumer.accept("Failed to delete (all) documents: 0 documents deleted", e);
        } else {
            successConsumer.accept(result.getDeletedCount() + " document(s) deleted.");
        }
    }

}
