/*
 * Runs a one-time purge of stored comparisons across the history files, gated by a cleanup version
 * kept in the settings. purgeAsync starts purgeAll on the background executor only while the
 * stored version is below limit, and stores limit once a pass ends without failures, so later
 * calls return at once.
 */
package history;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import org.pmw.tinylog.Logger;

import t3.history.store.dao.HistoryComparisonDAO;
import t3.history.store.db.pool.HistoryDatabase;
import t3.history.store.db.pool.HistoryDatabasePool;
import t3.utils.concurrent.AppExecutors;
import t3.utils.settings.AiSettingsChecker;

public class HistoryPurger {

    /**
     * Version written after a complete pass; raising it makes the purge run again where a lower
     * version was stored.
     */
    private final int limit = 1;

    public CompletableFuture purgeAsync() {
        // The returned future completes normally with null on every path; a failed purge is only
        // logged in handle, not passed on.
        if (AiSettingsChecker.getInstance().getHistoryCleanupVersion() < limit)
            return CompletableFuture.runAsync(this::purgeAll, AppExecutors.BACKGROUND)
                    .handle((ok, ex) -> {
                        if (ex == null) {
                            // purgeAll throws when any file failed, so the version is only stored
                            // after every file was purged; failed files are retried on the next run.
                            AiSettingsChecker.getInstance().setHistoryCleanupVersion(limit);
                            AiSettingsChecker.getInstance().save();
                        } else {
                            Logger.error(ex);
                        }
                        return null;
                    });
        else
            return CompletableFuture.completedFuture(null);
    }


    private void purgeAll() {
        boolean failed = false;
        try {
            // A missing directory counts as success, so the version is still stored.
            if (!Files.exists(HistoryDatabase.HISTORY_DIR))
                return;

            try (Stream<Path> walk = Files.walk(HistoryDatabase.HISTORY_DIR)) {
                for (Path path : walk.toList()) {
                    if (!Files.isRegularFile(path) || path.toString().contains("c.db"))
                        continue;
                    Optional<HistoryDatabase> opt = HistoryDatabasePool.tryOpen(path.toString());
                    // A file tryOpen cannot open is skipped without setting failed, so it does not
                    // hold back storing the version.
                    if (opt.isPresent()) {
                        try (Connection con = opt.get().getConnection()) {
                            // Auto-commit is off so each file's purge is committed, or rolled
                            // back, as one unit.
                            con.setAutoCommit(false);
                            try {
                                HistoryComparisonDAO compDao = new HistoryComparisonDAO(() -> con);
                                compDao.purge();
                                con.commit();
                            } catch (SQLException s) {
                                con.rollback();
                                throw s;
                            }
                        } catch (Exception e) {
                            // A failure in one file is logged and remembered, and the walk goes on
                            // to the next file.
                            Logger.error(e);
                            failed = true;
                        } finally {
                            HistoryDatabasePool.close(path.toString());
                        }
                    }
                }
            }

        } catch (Exception e) {
            Logger.error(e);
            failed = true;
        }
        if (failed)
            throw new IllegalStateException("History purge incomplete");
    }

}
