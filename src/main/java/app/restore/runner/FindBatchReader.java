/*
 * Reads source records from a record cursor and returns them as documents in batches. The cursor
 * is opened in init and then used by hasNext, nextBatch and close, so init must run first.
 */
package app.restore.runner;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

import app.bson.convert.DocumentConverter;
import t3.history.action.RestoreOptions;
import t3.history.query.SourceCursor;
import t3.history.query.factory.CollectionFactory;
import t3.restore.source.query.CursorException;
import t3.restore.source.query.QueryException;
import t3.restore.source.record.plain.SourceRecord;

/**
 * Reads batches of records from the cursor opened by the factory
 * and converts each record to a document.
 *
 * Used for delete actions.
 */
public class FindBatchReader implements BatchReader {

    private SourceCursor cursor;
    private final CollectionFactory cursorFactory;
    private final String collection;
    private final RestoreOptions options;

    public FindBatchReader(CollectionFactory cursorFactory, String collection, RestoreOptions options) {
        this.cursorFactory = cursorFactory;
        this.collection = collection;
        this.options = options;
    }


    @Override
    public void init() throws QueryException {
        // The cursor is opened here rather than in the constructor, so building the reader runs no
        // query.
        this.cursor = cursorFactory.openRecordCursor(collection, options);
    }


    @Override
    public boolean hasNext() throws SQLException {
        return cursor.hasNext();
    }


    @Override
    public List<Document> nextBatch(int batchSize) throws SQLException, CursorException {

        List<Document> batch = new ArrayList<>();

        // Reads whole cursor batches until the cursor is drained or the list reaches batchSize.
        // Each readBatch asks for the full size, so the result can exceed batchSize: if one read
        // yields 600 records and the next yields 1000, the batch holds 1600.
        while(cursor.hasNext() && batch.size() < batchSize) {
            List<SourceRecord> records = cursor.readBatch(batchSize);
            for (SourceRecord record : records) {
                batch.add(DocumentConverter.toDocument(record));
            }
        }
        return batch;
    }


    @Override
    public void close() throws SQLException {
        this.cursor.close();
    }
}
