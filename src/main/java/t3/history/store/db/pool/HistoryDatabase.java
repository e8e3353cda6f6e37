package t3.history.store.db.pool;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.UUID;

import app.utils.PathUtils;

/**
 * One collection history file: an SQLite database holding the recorded changes of one MongoDB
 * connection. All files live in {@link #HISTORY_DIR}.
 */
public class HistoryDatabase {

    /** The folder of the history files. */
    public static final Path HISTORY_DIR = PathUtils.dataDir().resolve("history");

    private static final String SUFFIX = ".history";

    private final String path;

    /**
     * Package-private: instances come from the pool, which passes the absolute normalized path.
     */
    HistoryDatabase(String path) {
        this.path = path;
    }

    /** The history file of a connection (it may not exist yet). */
    public static Path fileFor(UUID connectionId) {
        // File name is the connection id plus ".history", e.g. "<id>.history" in the history
        // folder.
        return HISTORY_DIR.resolve(connectionId + SUFFIX);
    }

    public String getPath() {
        return path;
    }

    /**
     * A new JDBC connection to the file, in a transaction: the caller commits its changes and
     * closes it. Waits up to 5 s for another writer.
     */
    public Connection getConnection() throws SQLException {
        // Each call opens a new connection.
        Connection connection = DriverManager.getConnection("jdbc:sqlite:" + path);
        try (Statement statement = connection.createStatement()) {
            // busy_timeout is a per-connection setting: it waits up to 5000 ms for another
            // writer's lock before failing with a busy error.
            statement.execute("PRAGMA busy_timeout = 5000");
        }
        // With autocommit off, nothing this connection writes is kept until commit.
        connection.setAutoCommit(false);
        return connection;
    }
}
