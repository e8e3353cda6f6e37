/*
 * A closable source of document batches: init must run before hasNext and nextBatch, and close
 * ends the reading.
 */
package app.restore.runner;

import java.sql.SQLException;
import java.util.List;

import org.bson.Document;

import t3.restore.source.query.CursorException;
import t3.restore.source.query.QueryException;

public interface BatchReader extends AutoCloseable {

    void init() throws QueryException;

    boolean hasNext() throws SQLException;

    List<Document> nextBatch(int size) throws SQLException, CursorException;

    @Override
    void close() throws Exception;
}
