package app.restore.runner;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bson.Document;

import app.bson.convert.ChangeSetApplier;
import app.bson.convert.DocumentPair;
import app.restore.model.DocumentId;
import t3.history.action.RestoreOptions;
import t3.history.query.ChangeCursor;
import t3.history.query.factory.CollectionFactory;
import t3.restore.source.query.CursorException;
import t3.restore.source.query.QueryException;
import t3.history.query.entry.change.ChangeEntry;
import app.utils.connman.MongoServerConnection;

/**
 * Reads batches of change entries, looks up the matching documents
 * in the collection by id and applies the changes to them.
 *
 * Used for update actions.
 */
public class CollectionBatchReader implements BatchReader {

    private ChangeCursor batchCursor;
    private final CollectionFactory cursorFactory;
    private final MongoServerConnection connection;
    private final String database;
    private final String collection;
    private final RestoreOptions options;
    private MongoCollection mongoCollection;

    public CollectionBatchReader(CollectionFactory cursorFactory,
                                 MongoServerConnection connection,
                                 String database,
                                 String collection,
                                 RestoreOptions options) {
        this.cursorFactory = cursorFactory;
        this.connection = connection;
        this.database = database;
        this.collection = collection;
        this.options = options;
    }

    @Override
    public void init() throws QueryException {
        this.batchCursor = cursorFactory.openChangeCursor(collection, options);
        MongoDatabase mongoDatabase = connection.getDatabase(database);
        this.mongoCollection = mongoDatabase.getCollection(collection);
    }

    @Override
    public boolean hasNext() throws SQLException {
        return batchCursor.hasNext();
    }

    /**
     *
     * Finds all documents whose IDs correspond to the
     * ChangeEntries.
     *
     * Afterwards all corresponding ChangeEntries are applied
     * accordingly. ChangeEntries that have no document by
     * the id are turned into a new document built from their set values.
     *
     * @param batchSize the size of a batch to provide per nextBatch call
     * @return The documents with the changes applied.
     * @throws SQLException     in case reading the change cursor fails
     * @throws CursorException  in case reading the change cursor fails
     */
    @Override
    public List<Document> nextBatch(int batchSize) throws SQLException, CursorException {

        List<Document> result = new ArrayList<>();

        // Reads repeat until at least batchSize documents are collected or the cursor is
        // exhausted.
        while(batchCursor.hasNext() && result.size() < batchSize) {

            List<ChangeEntry> changeSet = batchCursor.readBatch(batchSize);

            List<Object> ids = new ArrayList<>();

            // Duplicate ids within one read keep only the last change entry, while both ids stay
            // in the $in list.
            Map<DocumentId, ChangeEntry> changeMap = new HashMap<>();
            for (ChangeEntry changeEntry : changeSet) {

                DocumentId id = changeEntry.getDocumentId();
                ids.add(id.getId());
                changeMap.put(id, changeEntry);
            }

            // One query fetches all stored documents of the read with a single $in filter.
            Document filter = new Document("_id", new Document("$in", ids));

            MongoCursor<Document> mongoCursor = mongoCollection
                    .find(filter)
                    .cursor();

            // collect liveDocs from mongo and apply changes
            while(mongoCursor.hasNext()) {
                Document next = mongoCursor.next();

                DocumentId id = DocumentId.fromDocument(next);
                // Removing each match leaves only entries that have no stored document.
                ChangeEntry changeEntry = changeMap.remove(id);

                // A stored id whose equality differs from the entry's id gives a null entry here
                // and throws.
                Document applied = ChangeSetApplier.applyChanges(changeEntry, next);

                result.add(applied);
            }

            // Entries without a stored document become new documents holding _id plus their set
            // values.
            for (ChangeEntry remaining : changeMap.values()) {
                DocumentPair pair = ChangeSetApplier.buildPair(remaining);
                result.add(pair.original);
            }
        }
        return result;
    }

    @Override
    public void close() throws Exception {
        this.batchCursor.close();
    }

}
