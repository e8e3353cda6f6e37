/*
 * Copies documents one at a time from a DocumentReader into a Sink, sending progress every 500
 * documents and the outcome to an OperationListener. start runs the same loop as run, but on a
 * BackgroundTask, and completes its future with the result. run opens the reader and then the
 * writer, and loops until the reader returns null, the job is cancelled or the thread is
 * interrupted. It then calls finish on the writer. The cancelled flag, running and finished are
 * shared with other threads, which poll them through the Cancelable methods while the loop runs.
 */
package t3.utils.export.task.operation;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import org.pmw.tinylog.Logger;

import app.utils.BackgroundTask;
import app.utils.docsview.Cancelable;
import t3.utils.document.DocumentAttribute;
import t3.utils.export.task.reader.DocumentReader;
import t3.utils.export.task.sink.RowProgressListener;
import t3.utils.export.task.sink.Sink;
import t3.utils.export.task.writer.MongoWriter;

/**
 * Moves documents from a reader into a sink (a file format, a collection, a masking writer): the
 * one run of every import and export.
 */
public class OperationJob implements Cancelable {

    private final DocumentReader reader;
    private final Sink writer;
    /**
     * Set by cancel from any thread. The loop checks it before each document, and after the loop
     * it decides whether the end is reported as cancelled or as a success.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean();
    private volatile boolean running;
    private volatile boolean finished;

    public OperationJob(DocumentReader reader, Sink writer) {
        this.reader = reader;
        this.writer = writer;
    }

    public Sink getWriter() {
        return writer;
    }

    /** Runs on a background thread; the future completes with the result when the run ends. */
    public CompletableFuture<OperationResult> start(OperationListener listener) {
        CompletableFuture<OperationResult> future = new CompletableFuture<>();
        // run catches exceptions from the reader and the writer and reports them through the
        // listener, so for those the future gets a result rather than completing exceptionally.
        new BackgroundTask(() -> future.complete(run(listener)), "OperationJob").start();
        return future;
    }

    /** Runs on the calling thread and tells the listener how it ended. */
    public OperationResult run(OperationListener listener) {
        running = true;
        long count = 0;
        OperationResult result;
        try {
            reader.open();
            writer.open();
            // Row events from the sink are ignored here, because progress is taken from the
            // reader's position instead.
            RowProgressListener rows = new RowProgressListener() {
                @Override
                public void skipRows(int n) {
                }

                @Override
                public void setRowCount(int n) {
                }
            };
            long lastReport = 0;
            for (DocumentAttribute document = reader.next(); document != null; document = reader.next()) {
                // A cancel or interrupt ends the loop, but finish still runs below, so documents
                // the sink has buffered so far are still written.
                if (cancelled.get() || Thread.currentThread().isInterrupted()) {
                    break;
                }
                writer.writeDocument(document, rows);
                count++;
                // With 1,200 documents, progress is sent after 500 and after 1,000, then once more
                // after the loop.
                if (count - lastReport >= 500) {
                    lastReport = count;
                    listener.onProgress(reader.getPosition(), reader.getTotal());
                }
            }
            writer.finish(rows);
            // The final report uses the total when the source knows it, so progress reads
            // complete. With a total of 0 (unknown) it reports the position reached instead.
            listener.onProgress(reader.getTotal() > 0 ? reader.getTotal() : reader.getPosition(), reader.getTotal());
            result = result(count);
            if (cancelled.get()) {
                listener.onCancelled(result);
            } else {
                listener.onSuccess(result);
            }
        } catch (Exception e) {
            Logger.error(e, "Import/export failed");
            result = result(count);
            listener.onFailed(result, e);
        } finally {
            // Writer and reader are closed in separate tries, so a failure closing one does not
            // keep the other open. finished is set only after both closes, so pollers never see it
            // before then.
            try {
                writer.close();
            } catch (RuntimeException e) {
                Logger.warn(e);
            }
            try {
                reader.close();
            } catch (Exception e) {
                Logger.warn(e);
            }
            running = false;
            finished = true;
        }
        return result;
    }

    /**
     * Only a MongoWriter reports replaced and renamed counts; other sinks give 0, and the skipped
     * count is always 0 here. With 3 renamed and a writer warning, the message is the renamed
     * sentence, a newline, then the warning. With none renamed it is the warning alone, which may
     * be null.
     */
    private OperationResult result(long count) {
        int replaced = 0;
        int renamed = 0;
        if (writer instanceof MongoWriter mongo) {
            replaced = (int) mongo.getReplacedCount();
            renamed = (int) mongo.getRenamedCount();
        }
        String warning = writer.getWarning();
        String message = renamed > 0 ? renamed + " document(s) were inserted with a new _id because theirs already existed."
                + (warning == null ? "" : "\n" + warning) : warning;
        return new OperationResult((int) count, 0, replaced, message);
    }

    @Override
    public void cancel() {
        cancelled.set(true);
    }

    public boolean isCancelled() {
        return cancelled.get();
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public boolean isFinished() {
        return finished;
    }

    @Override
    public long getProgress() {
        return reader.getPosition();
    }

    @Override
    public long getTotal() {
        return reader.getTotal();
    }
}
