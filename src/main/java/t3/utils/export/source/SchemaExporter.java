/*
 * Starts schema scans of a RowSource on a background thread and lets a caller cancel a running
 * scan. Each scan runs as a SchemaScanTask that holds this object's lock for its whole run and
 * reads the cancelled, includeHeader and flatten fields. A second scan therefore waits for the
 * first to release the lock.
 */
package t3.utils.export.source;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

import app.utils.BackgroundTask;
import app.utils.ElementCallback;
import t3.utils.transfer.task.source.RowSource;

/**
 * Scans the documents of a RowSource and builds their schema on a separate thread.
 */
public class SchemaExporter
{
    ReentrantLock lock = new ReentrantLock();
    /**
     * Volatile because stop() writes it from the caller's thread while the scan thread reads it.
     */
    volatile boolean cancelled = false;
    boolean includeHeader = false;
    boolean flatten = false;

    public synchronized CompletableFuture exportAsync(final RowSource scanner, final ElementCallback resultHandler, Consumer errorHandler)
    {
        final SchemaScanTask task = new SchemaScanTask(this, scanner, resultHandler, errorHandler);
        startTask(task);

        return task.getFuture();
    }

    private static void startTask(SchemaScanTask task)
    {
        BackgroundTask bt = new BackgroundTask(task, "SchemaScannableExportSource::getSchema");
        bt.start();
    }

    public synchronized void exportNow(RowSource scanner, ElementCallback resultHandler, Consumer errorHandler)
    {
        startTask(new SchemaScanTask(this, scanner, resultHandler, errorHandler));
    }

    public void stop()
    {
        // With no scan holding the lock there is nothing to cancel, and the flag stays false.
        if (lock.isLocked())
        {
            this.cancelled = true;
        }
    }

    public SchemaExporter setIncludeHeader(boolean includeHeader)
    {
        this.includeHeader = includeHeader;
        return this;
    }

    public SchemaExporter setFlatten(boolean flatten)
    {
        this.flatten = flatten;
        return this;
    }
}
