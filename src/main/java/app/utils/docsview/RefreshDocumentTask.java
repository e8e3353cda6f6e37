/*
 * Applies an update from sourceField to targetField through the owner. It then reads the updated
 * document back by its _id with the given projection. The freshly parsed tree goes into the
 * caller's array at index 0, since execute returns nothing. When no document was updated it
 * returns early and leaves the array as it was. When the read finds nothing it logs and throws.
 */
package app.utils.docsview;

import com.mongodb.client.MongoCollection;

import java.util.function.BiConsumer;

import org.bson.Document;
import org.pmw.tinylog.Logger;

import com.mongodb.client.ClientSession;
import app.utils.hex.JsonDocumentReader;
import app.utils.hex.MongoConverter;
import t3.utils.document.DocumentAttribute;

class RefreshDocumentTask
extends ReadOnlyTask {
    final app.utils.connman.MongoServerConnection connection;
    final String databaseName;
    final String collectionName;
    final DocumentAttribute sourceField;
    final DocumentAttribute targetField;
    final BiConsumer refreshCallback;
    final ClientSession session;
    final Document projection;
    final DocumentAttribute[] resultHolder;
    final DocsController owner;

    RefreshDocumentTask(DocsController docsController, app.utils.connman.MongoServerConnection connection, String databaseName, String collectionName, DocumentAttribute sourceField, DocumentAttribute targetField, BiConsumer refreshCallback, ClientSession displayContext, Document projection, DocumentAttribute[] resultHolder) {
        super(docsController);
        this.owner = docsController;
        this.connection = connection;
        this.databaseName = databaseName;
        this.collectionName = collectionName;
        this.sourceField = sourceField;
        this.targetField = targetField;
        this.refreshCallback = refreshCallback;
        this.session = displayContext;
        this.projection = projection;
        this.resultHolder = resultHolder;
    }

    @Override
    public void execute() {
        this.affectedCount = this.owner.updateDocument(this.connection, this.databaseName, this.collectionName, this.sourceField, this.targetField, this.refreshCallback, this.session);
        // With no document updated, there is nothing to read back, and resultHolder[0] keeps its
        // earlier value.
        if (this.affectedCount < 1L) {
            return;
        }
        MongoCollection<Document> collection = this.owner.getCollection(this.connection, this.databaseName, this.collectionName);
        MongoConverter converter = new MongoConverter();
        // The value that sourceField resolves to with a MongoConverter becomes the _id to look up.
        Object filterValue = this.sourceField.resolve(converter);
        Document idFilter = new Document("_id", filterValue);
        // Only the first match is read, with fields limited to the projection.
        Document updatedDocument = collection.find(idFilter).projection(this.projection).first();
        if (updatedDocument == null) {
            Logger.error("Failed to refresh document after JSON update");
            throw new IllegalStateException("Failed to refresh document");
        }
        DocumentAttribute refreshed = JsonDocumentReader.readDocument(updatedDocument);
        // The parsed tree takes the source's name and root name, so it can stand in the source's
        // place.
        refreshed.setName(this.sourceField.getName());
        refreshed.setRootName(this.sourceField.findRootEntry().getName());
        this.resultHolder[0] = refreshed;
    }
}
