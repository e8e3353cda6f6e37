/*
 * Buffers documents and inserts them into a MongoDB collection in batches, handling an existing
 * _id according to the ExportIdPolicy. open runs first and drops or empties the collection for the
 * policies that ask for it. write and writeDocument fill the batch, finish writes whatever is
 * left, and close discards any unwritten documents and closes the connection wrapper if there is
 * one. The written, replaced and renamed counters grow with each flush and can be read once the
 * last document is written.
 */
package t3.utils.export.task.writer;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.bson.types.ObjectId;

import com.mongodb.ErrorCategory;
import com.mongodb.MongoBulkWriteException;
import com.mongodb.bulk.BulkWriteError;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.InsertManyOptions;
import com.mongodb.client.model.ReplaceOneModel;
import com.mongodb.client.model.ReplaceOptions;
import com.mongodb.client.model.WriteModel;

import app.utils.hex.JsonDocumentReader;
import t3.utils.connman.wrapper.ConnectionWrapper;
import t3.utils.document.DocumentAttribute;
import t3.utils.export.ExportIdPolicy;
import t3.utils.export.task.sink.RowProgressListener;
import t3.utils.export.task.sink.Sink;

/**
 * Writes documents into a collection in batches, resolving _id clashes by the id policy.
 */
public class MongoWriter implements Sink {

    /**
     * With 2,500 documents, write flushes twice at 1,000, and finish flushes the last 500.
     */
    private static final int BATCH = 1000;

    private final MongoCollection<Document> collection;
    private final ExportIdPolicy policy;
    /** The connection written through when the writer was made for one; closed with the writer. */
    private ConnectionWrapper wrapper;
    private final List<Document> batch = new ArrayList<>();
    private long written;
    private long replaced;
    private long renamed;

    public MongoWriter(app.utils.connman.MongoServerConnection connection, String database, String collection, ExportIdPolicy policy) {
        this(connection.getDatabase(database).getCollection(collection), policy);
    }

    /** Writes through the job's connection wrapper, which is closed with the writer. */
    public MongoWriter(ConnectionWrapper connection, String database, String collection, ExportIdPolicy policy) {
        this(connection.getDatabase(database).getCollection(collection), policy);
        this.wrapper = connection;
    }

    public MongoWriter(MongoCollection<Document> collection, ExportIdPolicy policy) {
        this.collection = collection;
        // A null policy becomes ABORT, which reaches the plain ordered insert at the end of flush.
        this.policy = policy == null ? ExportIdPolicy.ABORT : policy;
    }

    @Override
    public void open() {
        if (policy == ExportIdPolicy.DROP_EXISTING_COLLECTION) {
            collection.drop();
        } else if (policy == ExportIdPolicy.CLEAR_EXISTING_COLLECTION) {
            collection.deleteMany(new Document());
        }
    }

    @Override
    public void writeDocument(DocumentAttribute document, RowProgressListener progressListener) {
        write(JsonDocumentReader.toDocument(document));
    }

    /** Adds a document; full batches are written at once. */
    public void write(Document document) {
        batch.add(document);
        if (batch.size() >= BATCH) {
            flush();
        }
    }

    private void flush() {
        if (batch.isEmpty()) {
            return;
        }
        // The batch is copied and emptied before writing, so a write that throws does not leave
        // those documents to be written again by finish.
        List<Document> docs = new ArrayList<>(batch);
        batch.clear();
        // Each document with an _id replaces the stored document with that _id, or is inserted if
        // there is none (upsert). The matched count adds how many existing documents were
        // replaced. Documents without an _id are inserted plainly, and written counts the whole
        // batch either way.
        if (policy == ExportIdPolicy.OVERWRITE_EXISTING) {
            List<WriteModel<Document>> models = new ArrayList<>();
            List<Document> withoutId = new ArrayList<>();
            for (Document d : docs) {
                if (d.containsKey("_id")) {
                    models.add(new ReplaceOneModel<>(new Document("_id", d.get("_id")), d, new ReplaceOptions().upsert(true)));
                } else {
                    withoutId.add(d);
                }
            }
            if (!models.isEmpty()) {
                var result = collection.bulkWrite(models);
                replaced += result.getMatchedCount();
            }
            if (!withoutId.isEmpty()) {
                collection.insertMany(withoutId);
            }
            written += docs.size();
            return;
        }
        if (policy == ExportIdPolicy.ALWAYS_INSERT_WITH_NEW_ID) {
            List<Document> renumbered = new ArrayList<>();
            for (Document d : docs) {
                // Each document is copied with a fresh ObjectId, and the batch then continues to
                // the plain ordered insert at the end of flush.
                renumbered.add(new Document(d).append("_id", new ObjectId()));
            }
            docs = renumbered;
        }
        // The insert is unordered, so the rest of the batch still goes in past a clash. Only
        // duplicate-key errors are tolerated, and any other error is rethrown. With 1,000
        // documents and 3 clashes, written grows by 997.
        if (policy == ExportIdPolicy.SKIP) {
            try {
                collection.insertMany(docs, new InsertManyOptions().ordered(false));
                written += docs.size();
            } catch (MongoBulkWriteException e) {
                for (BulkWriteError error : e.getWriteErrors()) {
                    if (ErrorCategory.fromErrorCode(error.getCode()) != ErrorCategory.DUPLICATE_KEY) {
                        throw e;
                    }
                }
                written += docs.size() - e.getWriteErrors().size();
            }
            return;
        }
        // Each duplicate-key error's index points into docs. A copy of that document gets a new
        // ObjectId, and all such copies go in with one second insert. With 1,000 documents and 2
        // clashes, 998 go in first and 2 go in renamed, so renamed grows by 2 and written by
        // 1,000. Any other error is rethrown before the retry.
        if (policy == ExportIdPolicy.INSERT_WITH_NEW_ID_ON_CLASH) {
            try {
                collection.insertMany(docs, new InsertManyOptions().ordered(false));
            } catch (MongoBulkWriteException e) {
                List<Document> again = new ArrayList<>();
                for (BulkWriteError error : e.getWriteErrors()) {
                    if (ErrorCategory.fromErrorCode(error.getCode()) != ErrorCategory.DUPLICATE_KEY) {
                        throw e;
                    }
                    Document clash = new Document(docs.get(error.getIndex()));
                    clash.put("_id", new ObjectId());
                    again.add(clash);
                }
                collection.insertMany(again);
                renamed += again.size();
            }
            written += docs.size();
            return;
        }
        // ABORT and every other policy, including the ones handled in open, use an ordered insert,
        // which stops and throws at the first error.
        collection.insertMany(docs);
        written += docs.size();
    }

    @Override
    public void finish(RowProgressListener progressListener) {
        // Must be called before close, because close drops any documents still buffered.
        flush();
    }

    @Override
    public void close() {
        batch.clear();
        // Set only by the ConnectionWrapper constructor. A collection passed in directly is not
        // closed here.
        if (wrapper != null) {
            wrapper.close();
        }
    }

    public long getWrittenCount() {
        return written;
    }

    /** Documents that replaced one with the same _id. */
    public long getReplacedCount() {
        return replaced;
    }

    /** Documents inserted under a new _id because theirs was taken. */
    public long getRenamedCount() {
        return renamed;
    }

    public String getNamespace() {
        // The database and collection names joined by a dot.
        return collection.getNamespace().getFullName();
    }
}
