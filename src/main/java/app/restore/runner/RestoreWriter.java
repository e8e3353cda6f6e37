/*
 * Runs document inserts for one collection on a pool of two threads. submit wraps each list in an
 * InsertTask, awaitFinish shuts the pool down and waits, and close shuts it down without waiting.
 * InsertTasks write to the shared success flag, failure reference and executor, and that is how
 * insert failures reach the caller.
 */
package app.restore.runner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.LockSupport;

import org.bson.Document;
import org.pmw.tinylog.Logger;

import t3.restore.mode.RestoreMode;
import app.utils.BackgroundTask;
import app.utils.connman.MongoServerConnection;
import t3.utils.mongo.MongoConnection;

public class RestoreWriter implements AutoCloseable {

    final ExecutorService executor;
    private final MongoConnection mongoConnection;
    private final MongoServerConnection connection;
    private final String database;
    private final String collection;
    private final LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();

    final AtomicBoolean success = new AtomicBoolean(true);
    final AtomicReference<Throwable> failure = new AtomicReference<>();

    public RestoreWriter(MongoConnection mongoConnection, MongoServerConnection connection, String database, String collection) {
        this.mongoConnection = mongoConnection;
        this.connection = connection;
        this.database = database;
        this.collection = collection;
        // Two core and two maximum threads with an unbounded queue. At most two inserts run at
        // once and the rest wait in the queue, so AbortPolicy rejects tasks only after the
        // executor is shut down.
        this.executor = new ThreadPoolExecutor(
                2,
                2,
                0,
                TimeUnit.MILLISECONDS,
                queue,
                BackgroundTask.threadFactory(RestoreWriter.class.getSimpleName()),
                new ThreadPoolExecutor.AbortPolicy()
        );
    }

    public boolean isSuccessful() {
        return success.get();
    }

    public boolean submit(List<Document> documents, RestoreMode mode) {

        // With more than two waiting tasks, the caller parks once for up to two seconds and then
        // submits anyway, so the queue can still grow.
        if (queue.size() > 2) {
            LockSupport.parkNanos(TimeUnit.SECONDS.toNanos(2));
        }

        try {
            if (documents != null && !documents.isEmpty()) {
                // The list is copied, so the caller can reuse or change its own list once submit
                // returns.
                executor.execute(new InsertTask(
                        this,
                        mongoConnection,
                        connection,
                        database,
                        collection,
                        new ArrayList<>(documents),
                        mode
                ));
                return true;
            }
            // A null or empty list counts as a failure: it is logged, stored, and reported as
            // false.
            throw new IllegalArgumentException("Documents list is null or empty");
        }
        catch (Exception e) {
            Logger.error(e);
            // compareAndSet stores this error only if no failure is recorded yet, so an earlier
            // error is kept.
            failure.compareAndSet(null, e);
            return false;
        }
    }

    @Override
    public void close() {
        try {
            if (!executor.isShutdown()) {
                // shutdown lets queued inserts keep running; nothing here waits for them.
                executor.shutdown();
            }
        }
        catch (Exception e) {
            Logger.error(e);
        }
    }

    public boolean awaitFinish() throws InterruptedException {
        executor.shutdown();
        // Waiting Long.MAX_VALUE milliseconds in effect blocks until every queued insert has run.
        // The result tells whether the pool terminated.
        return executor.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
    }

    public Throwable getFailure() {
        return failure.get();
    }
}
