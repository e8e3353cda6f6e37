package t3.history.query;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import t3.restore.source.query.CursorException;

/**
 * Reads rows of one history entry in batches. It owns its JDBC connection and closes it, and
 * hands the file back to the pool through the closer.
 */
abstract class HistoryCursor<T> implements AutoCloseable {

    private final Connection connection;
    private final PreparedStatement statement;
    private final ResultSet rows;
    private final Runnable closer;
    private boolean pending;

    HistoryCursor(Connection connection, PreparedStatement statement, Runnable closer) throws SQLException {
        this.connection = connection;
        this.statement = statement;
        this.closer = closer;
        // The query runs at construction; the first row is fetched at once so hasNext() is known
        // before any read.
        this.rows = statement.executeQuery();
        this.pending = rows.next();
    }

    public boolean hasNext() throws SQLException {
        return pending;
    }

    /** Reads the current row into an item, leaving the result set on the next row to read. */
    abstract T readItem(ResultSet rows) throws SQLException, CursorException;

    boolean advance() throws SQLException {
        pending = rows.next();
        return pending;
    }

    /** Up to size items. */
    public List<T> nextBatch(int size) throws SQLException, CursorException {
        List<T> batch = new ArrayList<>();
        while (pending && batch.size() < size) {
            batch.add(readItem(rows));
        }
        return batch;
    }

    public List<T> readBatch(int size) throws SQLException, CursorException {
        return nextBatch(size);
    }

    @Override
    public void close() throws SQLException {
        // Closed in the order result set, statement, connection.
        try {
            rows.close();
            statement.close();
            connection.close();
        } finally {
            // Runs even if a close fails, so the pool always gets the file back.
            closer.run();
        }
    }
}
