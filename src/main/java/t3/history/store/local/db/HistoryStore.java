package t3.history.store.local.db;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.pmw.tinylog.Logger;

import t3.history.store.dao.HistoryKeysDAO;
import t3.history.store.db.pool.HistoryDatabase;
import t3.history.store.db.pool.HistoryDatabasePool;

/**
 * Maintenance of the history files as a whole.
 */
public final class HistoryStore {

    private HistoryStore() {
    }

    /**
     * Forgets the history of a dropped database in every history file that is not in use; a file
     * in use keeps it until its collections are looked at again.
     */
    public static void removeDatabase(String databaseName) {
        // Without the folder there is nothing to clean, and Files.list would throw.
        if (!Files.isDirectory(HistoryDatabase.HISTORY_DIR)) {
            return;
        }
        try (Stream<Path> files = Files.list(HistoryDatabase.HISTORY_DIR)) {
            for (Path file : files.toList()) {
                // Files in use, and files that are not databases, are skipped and keep their
                // history.
                Optional<HistoryDatabase> db = HistoryDatabasePool.tryOpen(file.toString());
                if (db.isEmpty()) {
                    continue;
                }
                // The supplier returns this one connection, so all the DAO's statements share one
                // transaction, committed once.
                try (Connection con = db.get().getConnection()) {
                    new HistoryKeysDAO(() -> con).removeDatabase(databaseName);
                    con.commit();
                } finally {
                    // Releases the use even when the removal throws. That exception ends the loop
                    // and is logged below, so the remaining files are left as they are.
                    HistoryDatabasePool.close(file.toString());
                }
            }
        } catch (Exception e) {
            Logger.error(e, "Failed to remove the collection history of database " + databaseName);
        }
    }
}
