package t3.mcp.mongo;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.math3.util.Pair;
import org.bson.Document;
import org.pmw.tinylog.Logger;

import app.utils.connman.MongoServerConnection;
import app.utils.hex.JsonDocumentReader;
import t3.utils.document.DocumentAttribute;

/**
 * Per-connection cache of database and collection statistics, read as document trees.
 *
 * <p>Database sizes come from one {@code listDatabases} call that fills the futures of every
 * database at once; collection statistics come from {@code collStats} and are fetched on demand.
 */
public final class DatabaseCache {

    private final MongoServerConnection connection;
    /**
     * Concurrent map because getStatsFuture reads it without a lock while loadDatabaseStats writes
     * under one. Every stored future is already set.
     */
    private final Map<String, SettableFuture<DocumentAttribute>> databaseStats = new ConcurrentHashMap<>();

    public DatabaseCache(MongoServerConnection connection) {
        this.connection = connection;
    }

    /**
     * The future holding the listDatabases entry of the database (name, sizeOnDisk, empty). The
     * first call for an unknown database lists all databases once; a database the server did not
     * list gets a null value.
     */
    public ListenableFuture getStatsFuture(String databaseName) {
        SettableFuture<DocumentAttribute> future = databaseStats.get(databaseName);
        // The check is not locked, so two threads missing at once may each list the databases; the
        // later listing overwrites the earlier futures.
        if (future == null) {
            loadDatabaseStats();
            // Caches a null result for a name the server did not list, so asking again does not
            // list the databases again until invalidate.
            future = databaseStats.computeIfAbsent(databaseName, name -> {
                SettableFuture<DocumentAttribute> missing = SettableFuture.create();
                missing.set(null);
                return missing;
            });
        }
        return future;
    }

    private synchronized void loadDatabaseStats() {
        try {
            // If the listing fails midway, the entries put so far stay, and the other names later
            // get null futures.
            for (Document entry : connection.getClient().listDatabases()) {
                SettableFuture<DocumentAttribute> future = SettableFuture.create();
                future.set(JsonDocumentReader.fromDocument(entry));
                databaseStats.put(entry.getString("name"), future);
            }
        } catch (Exception e) {
            // Without the listDatabases privilege the sizes stay unknown.
            Logger.debug("Could not list database sizes: {}", e.getMessage());
        }
    }

    /** Forgets the database sizes, so the next read lists the databases again. */
    public void invalidate() {
        // Also drops the null futures cached for unlisted names, so those names list the databases
        // again.
        databaseStats.clear();
    }

    /**
     * Runs collStats for the collection, waiting at most {@code timeoutMs}. The pair holds the
     * statistics and the time they were read, or is null when they could not be read in time.
     */
    public Pair<DocumentAttribute, Long> getCollectionStats(String databaseName, String collectionName, int timeoutMs) {
        // supplyAsync without an executor runs on the common ForkJoinPool, so collStats does not
        // block the caller beyond timeoutMs.
        CompletableFuture<Document> stats = CompletableFuture.supplyAsync(() -> connection.getDatabase(databaseName)
                .runCommand(new Document("collStats", collectionName)));
        try {
            Document document = stats.get(timeoutMs, TimeUnit.MILLISECONDS);
            // The second value is the wall-clock time in milliseconds at which the statistics were
            // read.
            return new Pair<>(JsonDocumentReader.fromDocument(document), System.currentTimeMillis());
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller; the future is left running.
            Thread.currentThread().interrupt();
            return null;
        } catch (Exception e) {
            // Cancelling a CompletableFuture only completes it; a collStats call already running
            // is not interrupted.
            stats.cancel(true);
            Logger.debug("collStats failed for {}.{}: {}", databaseName, collectionName, e.getMessage());
            return null;
        }
    }
}
