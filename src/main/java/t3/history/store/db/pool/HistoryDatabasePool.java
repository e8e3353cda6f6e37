package t3.history.store.db.pool;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.pmw.tinylog.Logger;

/**
 * The history files in use, counted per path. The program's readers and writers {@link #acquire}
 * a file while they work on it; the housekeeping only takes files nobody uses ({@link #tryOpen}).
 */
public final class HistoryDatabasePool {

    /**
     * Use counts keyed by normalized absolute path; every method is synchronized on the class,
     * which guards the map.
     */
    private static final Map<String, Integer> users = new HashMap<>();

    private HistoryDatabasePool() {
    }

    private static String key(String path) {
        // Different spellings of one file, e.g. "a/../x.history" and "x.history", give the same
        // key.
        return Path.of(path).toAbsolutePath().normalize().toString();
    }

    /** Takes a file for use, creating its folder when needed. Pair with {@link #close}. */
    public static synchronized HistoryDatabase acquire(String path) {
        String key = key(path);
        try {
            // A failure here is only logged, and the use is still counted.
            Files.createDirectories(Path.of(key).getParent());
        } catch (java.io.IOException e) {
            Logger.warn(e, "Could not create the history folder");
        }
        // 1 on the first use, then one more for each further acquire.
        users.merge(key, 1, Integer::sum);
        return new HistoryDatabase(key);
    }

    /**
     * Takes a file that nobody uses and that is a history database; empty when it is in use or is
     * not a database.
     */
    public static synchronized Optional<HistoryDatabase> tryOpen(String path) {
        String key = key(path);
        // Skips files in use as well as anything that is not a regular file, such as a folder.
        if (users.containsKey(key) || !Files.isRegularFile(Path.of(key))) {
            return Optional.empty();
        }
        HistoryDatabase database = new HistoryDatabase(key);
        // The query makes SQLite read the file, so a file that is not an SQLite database fails
        // here rather than later.
        try (Connection connection = database.getConnection();
                Statement statement = connection.createStatement();
                ResultSet rs = statement.executeQuery("SELECT count(*) FROM sqlite_master")) {
            rs.next();
        } catch (SQLException e) {
            Logger.info("Not a history database, skipped: " + key);
            return Optional.empty();
        }
        // Counts as one use, so another tryOpen skips the file until close.
        users.put(key, 1);
        return Optional.of(database);
    }

    public static synchronized boolean isOpen(String path) {
        return users.containsKey(key(path));
    }

    /** Gives back one use of the file. */
    public static synchronized void close(String path) {
        String key = key(path);
        // Removes the key at the last use, so containsKey means in use. Closing a path that is not
        // held does nothing.
        users.computeIfPresent(key, (k, n) -> n > 1 ? n - 1 : null);
    }
}
