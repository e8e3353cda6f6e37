/*
 * Runs one schema scan: it opens the RowSource and merges each document into a DocumentAttribute
 * tree until the source ends or the exporter is cancelled. It then closes the source and reports
 * either the error, or the tree, its formatted table and the document count. The exporter's lock
 * is held for the whole run, and the future completes only after the lock is released.
 */
package t3.utils.export.source;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.pmw.tinylog.Logger;

import app.utils.ElementCallback;
import app.utils.connman.PoolSettings;
import t3.utils.transfer.task.source.RowSource;
import t3.utils.document.DocumentAttribute;
import t3.utils.schema.SchemaMerger;
import t3.utils.sqlexport.result.SqlExportResult;

class SchemaScanTask implements Runnable
{
    private final RowSource source;
    private final ElementCallback resultHandler;
    private final Consumer errorHandler;
    private final CompletableFuture future;
    final SchemaExporter exporter;

    SchemaScanTask(SchemaExporter exporter, RowSource source, ElementCallback resultHandler, Consumer errorHandler)
    {
        this.exporter = exporter;
        this.future = new CompletableFuture();

        this.source = source;
        this.resultHandler = resultHandler;
        // A null error handler becomes a no-op, so failures are then only logged.
        this.errorHandler = Objects.requireNonNullElse(errorHandler, err ->
        {
        });
    }

    @Override
    public void run()
    {
        try
        {
            // Held until the outer finally; stop() only sets the cancelled flag while this lock is
            // held.
            exporter.lock.lock();
            long start = System.currentTimeMillis();

            DocumentAttribute schemaTree = new DocumentAttribute();

            int count = 0;
            Exception exception = null;
            try
            {
                if (source == null)
                {
                    // Thrown inside the inner try so a missing source reaches the error handler
                    // like any read failure.
                    throw new IllegalStateException("The document source is not available anymore.");
                }
                source.open();
                RowSource cursor = source;
                // Cancellation is checked before each document, so a stop takes effect after the
                // current merge.
                while (!exporter.cancelled && cursor.hasNext())
                {
                    SchemaMerger.merge(schemaTree, cursor.next(), false);

                    count++;
                }
            }
            catch (Exception e)
            {
                Logger.error(e, "Failed to read schema: ");
                exception = e;
            }
            finally
            {
                // keep the scan visible for at least a second
                if (!exporter.cancelled && exception == null)
                {
                    long lapse = System.currentTimeMillis() - start;
                    // E.g. a scan finishing in 300 ms sleeps 700 ms more; cancelled or failed
                    // scans return at once.
                    int displayTime = 1000;
                    if (lapse < displayTime)
                    {
                        try
                        {
                            Thread.sleep(displayTime - lapse);
                        }
                        catch (InterruptedException ignored)
                        {
                        }
                    }
                }

                if (source != null)
                {
                    try
                    {
                        source.close();
                    }
                    catch (Exception e)
                    {
                        Logger.error(e, "Failed to close cursor: ");
                    }
                }

                if (exception != null)
                {
                    errorHandler.accept(exception);
                }
                else
                {
                    // A cancelled scan with no error also lands here and reports the partial tree
                    // and the count of documents merged so far.
                    SqlExportResult formatted = PoolSettings.formatTable("collection", schemaTree, true, exporter.flatten, exporter.includeHeader);

                    resultHandler.accept(schemaTree, formatted, count);
                }
            }
        }
        finally
        {
            // Reset before unlocking so the next scan starts uncancelled, even if a handler threw.
            exporter.cancelled = false;
            exporter.lock.unlock();
            // Completed with null after the lock is released, whether the scan succeeded, failed
            // or a handler threw.
            future.complete(null);
        }
    }

    public CompletableFuture getFuture()
    {
        return future;
    }
}
