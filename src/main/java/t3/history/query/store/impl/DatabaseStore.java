package t3.history.query.store.impl;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.UUID;

import app.utils.connman.MongoServerConnection;
import t3.history.store.db.pool.HistoryDatabase;
import t3.history.store.db.pool.HistoryDatabasePool;

/**
 * The collection history of one database of a connection, kept in the connection's history file.
 */
public class DatabaseStore {

    /**
     * One history file per connection; database only selects entries within it.
     */
    private final UUID connectionId;
    private final String database;

    public DatabaseStore(MongoServerConnection connection, String database) {
        this(connection.getId(), database);
    }

    public DatabaseStore(UUID connectionId, String database) {
        this.connectionId = connectionId;
        this.database = database;
    }

    public UUID getConnectionId() {
        return connectionId;
    }

    public String getDatabase() {
        return database;
    }

    public Path getPath() {
        return HistoryDatabase.fileFor(connectionId);
    }

    public boolean exists() {
        // True only for an existing regular file.
        return Files.isRegularFile(getPath());
    }

    /** Work on the history file with one JDBC connection. */
    @FunctionalInterface
    public interface Work<T> {
        T run(Connection connection) throws SQLException;
    }

    /**
     * Runs work in one transaction on the file, taken from the pool for that time; the
     * transaction is rolled back when the work fails.
     */
    public <T> T inTransaction(Work<T> work) throws SQLException {
        // Each acquire is matched by the close in finally, so the file is released even when the
        // work fails.
        HistoryDatabase db = HistoryDatabasePool.acquire(getPath().toString());
        try (Connection connection = db.getConnection()) {
            // Autocommit is off so all writes of the work commit or roll back together.
            connection.setAutoCommit(false);
            try {
                T result = work.run(connection);
                connection.commit();
                return result;
            } catch (SQLException | RuntimeException e) {
                connection.rollback();
                throw e;
            }
        } finally {
            HistoryDatabasePool.close(getPath().toString());
        }
    }

    /**
     * Opens a connection for a cursor; the file stays taken until the returned closer runs.
     */
    public Connection openForCursor() throws SQLException {
        // The caller owns the connection and must run cursorCloser() once it is closed;
        // HistoryCursor.close does both.
        return HistoryDatabasePool.acquire(getPath().toString()).getConnection();
    }

    public Runnable cursorCloser() {
        // The path is read once, so the closer releases the same file that was acquired.
        String path = getPath().toString();
        return () -> HistoryDatabasePool.close(path);
    }
}
