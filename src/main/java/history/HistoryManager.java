/*
 * Owns the history directory's housekeeping: start runs one HistoryCleaner on a dedicated single
 * thread, deleteHistoryDir wipes the directory, and computeSizeExcludingDb and
 * comparePurgeCandidates give the cleaner its size measure and its oldest-first order. The static
 * running flag is shared by every cleaner so only one pass runs at a time, and isCleaning reads
 * it.
 */
package history;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.pmw.tinylog.Logger;

import t3.history.store.db.pool.HistoryDatabase;
import app.utils.BackgroundTask;
import t3.core.history.store.local.RunningHistoryJobs;

public class HistoryManager {

    final String prefix = "[ " + HistoryManager.class.getSimpleName() + " ] ";
    static final AtomicBoolean running = new AtomicBoolean(false);
    private final ExecutorService executor = Executors.newSingleThreadExecutor(BackgroundTask.threadFactory(HistoryManager.class.getSimpleName()));

    /**
     * Renames the directory first so its files are deleted under a new name; if the rename fails,
     * the files are deleted in place and the directory itself stays. Errors are logged, not
     * thrown.
     */
    public static void deleteHistoryDir() {
        try {
            if (!Files.exists(HistoryDatabase.HISTORY_DIR)) return;

            Optional<Path> modifiedFolder = renameHistoryDirForDeletion();

            if (modifiedFolder.isPresent()) {
                Path folder = modifiedFolder.get();
                deleteDirContents(folder);
                Files.deleteIfExists(folder);
            } else {
                deleteDirContents(HistoryDatabase.HISTORY_DIR);
            }

        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Deletes only regular files; subdirectories stay, so deleting the renamed folder afterwards
     * throws if any remain, and deleteHistoryDir logs that.
     */
    private static void deleteDirContents(Path path) throws IOException {
        try (Stream<Path> walk = Files.walk(path)) {
            for (Path child : walk.toList())
                if (Files.isRegularFile(child)) {
                    Files.deleteIfExists(child);
                }
        }
    }

    private static Optional<Path> renameHistoryDirForDeletion() {
        String modifiedFolder = null;
        try {
            // The new name is the directory path followed by _<current millis>_delete_me.
            modifiedFolder = HistoryDatabase.HISTORY_DIR.toString() + "_" + System.currentTimeMillis() + "_delete_me";
            boolean hasBeenRenamed = HistoryDatabase.HISTORY_DIR.toFile().renameTo(new File(modifiedFolder));
            if (hasBeenRenamed) {
                return Optional.of(Path.of(modifiedFolder));
            } else
                return Optional.empty();
        } catch (Exception e) {
            Logger.error(e);
            try {
                if (modifiedFolder != null)
                    Files.deleteIfExists(Path.of(modifiedFolder));
            } catch (Exception e1) {
                Logger.error(e);
            }
        }
        return Optional.empty();
    }

    /** Whether the history cleaner is working on the history files now. */
    public static boolean isCleaning() {
        return running.get();
    }

    /**
     * Stops the running collection history jobs, e.g. after the signed-in account changed.
     */
    public static void reset() {
        RunningHistoryJobs.cancelAll();
    }

    /**
     * shutdown right after execute lets the queued cleaner finish and rejects later tasks, so
     * start works once per manager.
     */
    public void start() {
        executor.execute(new HistoryCleaner(this));
        executor.shutdown();
    }

    /**
     * Measures the history directory minus c.db: a 50 MB directory holding a 10 MB c.db gives 40
     * MB; without c.db the whole directory counts.
     */
    final long computeSizeExcludingDb() {
        long dbSizeBt = 0;
        var dbPath = Path.of(HistoryDatabase.HISTORY_DIR.toString(), File.separator, "c.db");
        if (Files.exists(dbPath))
            dbSizeBt = FileUtils.sizeOf(dbPath.toFile());
        return FileUtils.sizeOfDirectory(HistoryDatabase.HISTORY_DIR.toFile()) - dbSizeBt;
    }

    /**
     * Orders by createdAt ascending, so a PriorityQueue using it polls the oldest entry first.
     */
    final int comparePurgeCandidates(PurgeCandidate a, PurgeCandidate b) {
        return a.entry.getCreatedAt().compareTo(b.entry.getCreatedAt());
    }

}
