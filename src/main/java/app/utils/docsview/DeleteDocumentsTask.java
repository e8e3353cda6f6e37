/*
 * Deletes every document that matches the filter in the named database and collection, using the
 * owner's collection lookup. It records the count and the DeleteResult, and fails when nothing was
 * removed.
 */
package app.utils.docsview;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.result.DeleteResult;

import org.bson.Document;

class DeleteDocumentsTask
extends ReadOnlyTask {
    final app.utils.connman.MongoServerConnection connection;
    final String databaseName;
    final String collectionName;
    final Document filter;
    final DocsController owner;

    DeleteDocumentsTask(DocsController docsController, app.utils.connman.MongoServerConnection connection, String databaseName, String collectionName, Document filter) {
        super(docsController);
        this.owner = docsController;
        this.connection = connection;
        this.databaseName = databaseName;
        this.collectionName = collectionName;
        this.filter = filter;
    }

    @Override
    public void execute() {
        MongoCollection<Document> collection = this.owner.getCollection(this.connection, this.databaseName, this.collectionName);
        DeleteResult result = collection.deleteMany(this.filter);
        this.affectedCount = result.getDeletedCount();
        this.setResult(result);
        // The result and count are stored before this check, so they are still set when zero
        // deletions raise the exception.
        if (this.affectedCount < 1L) {
            throw new IllegalStateException("No document deleted");
        }
    }
}
