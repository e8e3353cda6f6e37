/*
 * Runs one cleaning pass over the history directory on a background thread: when the settings
 * enable it, it first deletes the oldest records until the directory minus c.db fits a size limit,
 * then deletes records older than a set period. Each history file is opened through
 * HistoryDatabasePool, its diff entries are queued oldest first, and purgeRecord removes each
 * chosen record's results, comparison and diffs in one transaction. The static
 * HistoryManager.running flag keeps a second cleaner from working at the same time; HistoryManager
 * supplies the log prefix, the size measure and the queue order.
 */
package history;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.HashSet;
import java.util.Optional;
import java.util.PriorityQueue;
import java.util.stream.Stream;

import org.pmw.tinylog.Logger;

import t3.history.action.RestoreOptions;
import t3.history.store.dao.HistoryComparisonDAO;
import t3.history.store.dao.HistoryDbDAO;
import t3.history.store.dao.HistoryDiffsDAO;
import t3.history.store.dao.HistoryKey;
import t3.history.store.dao.HistoryKeysDAO;
import t3.history.store.db.pool.HistoryDatabase;
import t3.history.store.db.pool.HistoryDatabasePool;
import t3.history.store.model.HistoryEntry;
import t3.utils.gui.panels.DataSize;
import t3.utils.gui.panels.Period;
import t3.utils.gui.panels.PeriodUnit;
import t3.utils.settings.AiSettingsChecker;

class HistoryCleaner implements Runnable {

    final HistoryManager owner;

    HistoryCleaner(HistoryManager owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        boolean acquired = false;
        try {
            Logger.info(LocalDateTime.now() + owner.prefix + " -> run");

            // A missing directory ends the run before the flag is touched, so nothing needs
            // releasing.
            if (!Files.exists(HistoryDatabase.HISTORY_DIR)) {
                Logger.warn(LocalDateTime.now() + owner.prefix + " -> file [" + HistoryDatabase.HISTORY_DIR + "] doesn't exist -> return");
                return;
            }

            // compareAndSet flips false to true atomically; if another cleaner already set it,
            // this one returns without purging.
            if (!HistoryManager.running.compareAndSet(false, true)) {
                Logger.info(LocalDateTime.now() + owner.prefix + " -> one instance is busy with cleaning so return");
                return;
            }
            acquired = true;

            boolean enablePurgeHistoryBySizeLimit = (AiSettingsChecker.getInstance().isPurgeHistoryBySizeLimitEnabled());
            boolean enablePurgeHistoryByDateLimit = (AiSettingsChecker.getInstance().isPurgeHistoryByDateLimitEnabled());

            if (enablePurgeHistoryBySizeLimit) {
                Logger.info(LocalDateTime.now() + owner.prefix + " -> enablePurgeHistoryBySizeLimit is enabled");
                var thresholdSize = DataSize.parse(AiSettingsChecker.getInstance().getPurgeHistorySizeLimit());
                long sizeOfDirBt = owner.computeSizeExcludingDb();
                long historyLimitBt = thresholdSize.toBytes();

                // Every path under the directory goes to purgeBySize, which itself stops deleting
                // once the size reaches the limit; files reached after that are opened but lose
                // nothing.
                if (sizeOfDirBt > historyLimitBt)
                    try (Stream<Path> walk = Files.walk(HistoryDatabase.HISTORY_DIR)) {
                        for (Path path : walk.toList()) {
                            purgeBySize(historyLimitBt, path);
                            sizeOfDirBt = owner.computeSizeExcludingDb();
                        }
                    }
                else
                    Logger.info(LocalDateTime.now() + owner.prefix + "-> sizeOfDirBt [" + sizeOfDirBt + "] is <= than historyLimitBt [" + historyLimitBt + "] -> skip cleaning");
            }

            // Runs after the size pass, so it sees only the records that pass left.
            if (enablePurgeHistoryByDateLimit) {
                Logger.info(LocalDateTime.now() + owner.prefix + " -> enablePurgeHistoryByDateLimit is enabled");
                var thresholdTime = Period.parse(AiSettingsChecker.getInstance().getPurgeHistoryDateLimit());

                try (Stream<Path> walk = Files.walk(HistoryDatabase.HISTORY_DIR)) {
                    for (Path path : walk.toList())
                        purgeByDate(thresholdTime, path);
                }
            }

        } catch (Exception e) {
            // Any exception, including an SQLException from one file, ends the whole pass: later
            // files are not visited, the error is logged and the thread's interrupt flag is set.
            Logger.error(e);
            Thread.currentThread().interrupt();
        } finally {
            // only the instance that took the flag may release it
            if (acquired)
                HistoryManager.running.set(false);
        }
    }

    /**
     * Deletes every record whose age in whole months or days, by the period's unit, reaches the
     * period's count; unlike the size pass it checks every queued entry.
     */
    private void purgeByDate(Period thresholdTime, Path path) throws SQLException {
        // Skips directories and any path containing c.db; the match is a substring test, so a file
        // named abc.db is skipped as well.
        if (!Files.isRegularFile(path) || path.toString().contains("c.db"))
            return;

        // A database already open in the pool is left alone, since the finally block below closes
        // the pool entry for this path.
        if (HistoryDatabasePool.isOpen(path.toString())) {
            Logger.info(LocalDateTime.now() + owner.prefix + " -> database is opened, so skip it: " + path);
            return;
        }

        // The queue polls the entry with the earliest createdAt first, by
        // HistoryManager.comparePurgeCandidates.
        PriorityQueue<PurgeCandidate> purgeQueue = new PriorityQueue<>((a, b) -> owner.comparePurgeCandidates(a, b));
        Optional<HistoryDatabase> opt = HistoryDatabasePool.tryOpen(path.toString());
        if (opt.isPresent()) {
            try (Connection con = opt.get().getConnection()) {
                // Each DAO gets a lambda returning this one connection, so all reads and deletes
                // for the file run on it and its transaction.
                HistoryDiffsDAO diffsDao = new HistoryDiffsDAO(() -> con);
                for (HistoryKey key : loadKeys(con)) {
                    diffsDao.findByTable(key.getTableName()).forEach(entry ->
                            purgeQueue.add(new PurgeCandidate(key.getDatabaseName(), key.getTableName(), entry))
                    );
                }
                while (!purgeQueue.isEmpty()) {
                    PurgeCandidate candidate = purgeQueue.poll();
                    HistoryEntry entry = candidate.entry;
                    String resultDbName = candidate.databaseName;
                    String tableName = candidate.tableName;
                    LocalDateTime entryTime = entry.getCreatedAt();
                    RestoreOptions ro = entry.getRestoreOptions();
                    // MONTH and DAY are the only units handled; with any other unit no record is
                    // purged.
                    if (thresholdTime.getUnit() == PeriodUnit.MONTH) {
                        // ChronoUnit.MONTHS.between counts whole months: with a count of 3, an
                        // entry 3 months and 2 days old gives 3 and is purged, one 2 months and 29
                        // days old gives 2 and stays.
                        if (ChronoUnit.MONTHS.between(entryTime,
                                LocalDateTime.now()) >= thresholdTime.getCount()) {
                            purgeRecord(con, ro, resultDbName, tableName);
                        }
                        continue;
                    }
                    if (thresholdTime.getUnit() == PeriodUnit.DAY) {
                        if (ChronoUnit.DAYS.between(entryTime,
                                LocalDateTime.now()) >= thresholdTime.getCount()) {
                            purgeRecord(con, ro, resultDbName, tableName);
                        }
                    }
                }

            } finally {
                // Runs whether or not purging failed, so the pool entry opened by tryOpen is
                // released.
                HistoryDatabasePool.close(path.toString());
            }
        } else {
            // tryOpen gave nothing, so the file is skipped with the same message as an already
            // open database.
            Logger.info(LocalDateTime.now() + owner.prefix + " -> database is opened, so skip it: " + path);
        }
    }

    /**
     * Deletes records oldest first from one file until the whole directory, minus c.db, is at or
     * under the limit or the file has no records left. Example: with a 100 MB limit and 120 MB
     * measured, the oldest record is purged, the directory is measured again, and so on until it
     * reads at most 100 MB.
     */
    private void purgeBySize(long historyLimitBt, Path path) throws SQLException {
        if (!Files.isRegularFile(path) || path.toString().contains("c.db"))
            return;

        if (HistoryDatabasePool.isOpen(path.toString())) {
            Logger.info(LocalDateTime.now() + owner.prefix + " -> database is opened, so skip it: " + path);
            return;
        }

        PriorityQueue<PurgeCandidate> purgeQueue = new PriorityQueue<>((a, b) -> owner.comparePurgeCandidates(a, b));
        Optional<HistoryDatabase> opt = HistoryDatabasePool.tryOpen(path.toString());
        if (opt.isPresent()) {
            try (Connection con = opt.get().getConnection()) {
                HistoryDiffsDAO diffsDao = new HistoryDiffsDAO(() -> con);
                for (HistoryKey key : loadKeys(con)) {
                    diffsDao.findByTable(key.getTableName()).forEach(entry -> purgeQueue.add(new PurgeCandidate(key.getDatabaseName(), key.getTableName(), entry)));
                }
                // The size is re-measured by walking the directory before each deletion, so the
                // loop stops as soon as the previous delete brought it under the limit.
                while (!purgeQueue.isEmpty() && owner.computeSizeExcludingDb() > historyLimitBt) {
                    PurgeCandidate candidate = purgeQueue.poll();
                    HistoryEntry entry = candidate.entry;
                    String resultDbName = candidate.databaseName;
                    String tableName = candidate.tableName;
                    RestoreOptions ro = entry.getRestoreOptions();
                    purgeRecord(con, ro, resultDbName, tableName);
                }

            } finally {
                HistoryDatabasePool.close(path.toString());
            }
        } else {
            Logger.info(LocalDateTime.now() + owner.prefix + " -> database is opened, so skip it: " + path);
        }
    }

    /**
     * Removes one record's stored results, comparison and diffs, each only if its database name or
     * table exists, and commits them together; on an SQLException the partial deletes are rolled
     * back and the exception is rethrown into the pass.
     */
    private void purgeRecord(Connection con, RestoreOptions ro, String resultDbName, String tableName) throws SQLException {
        try {
            HistoryDbDAO dbDao = new HistoryDbDAO(() -> con);
            if (dbDao.hasDatabase(resultDbName))
                dbDao.deleteResults(resultDbName, ro);
            HistoryComparisonDAO compDao = new HistoryComparisonDAO(() -> con);
            if (compDao.hasComparisons(resultDbName))
                compDao.deleteComparison(resultDbName, ro);
            HistoryDiffsDAO rowDao = new HistoryDiffsDAO(() -> con);
            if (rowDao.hasTable(tableName))
                rowDao.deleteDiffs(tableName, ro);
            con.commit();
        } catch (SQLException s) {
            con.rollback();
            throw s;
        }
    }

    /**
     * Returns the history keys stored in this file's database; each key names a database and a
     * table.
     */
    private HashSet<HistoryKey> loadKeys(Connection con) throws SQLException {
        return new HistoryKeysDAO(() -> con).findAll();
    }
}
