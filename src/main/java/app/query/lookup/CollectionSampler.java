/*
 * Samples documents from one MongoDB collection and feeds them in batches to a scanner whose
 * findings are merged into a shared RememberedFields. Sampling stops early once that snapshot
 * reports everything. sample first checks the scanner state, then opens a cursor through the
 * SampleSource, drains it under a document cap and a time cap measured from one clock reading, and
 * always closes the cursor. Every failure path checks the connection again, so a closed connection
 * surfaces as a FirstLookException instead of a SampleException.
 */
package app.query.lookup;

import com.mongodb.MongoInterruptedException;
import com.mongodb.client.MongoCursor;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.bson.Document;
import org.pmw.tinylog.Logger;

import app.query.masking.MaskingCancelledException;
import app.query.remembered.RememberedFields;
import app.scan.engine.ScanException;
import app.scan.engine.ScannerErrorCode;
import app.scan.engine.ScannerState;
import app.utils.connman.MongoServerConnection;
import app.utils.hex.JsonDocumentReader;
import pii.page.FieldFinder;
import t3.utils.document.DocumentAttribute;

public final class CollectionSampler implements Sampler {

    private final SampleSource source;
    private final BooleanSupplier connectionClosed;
    private final RememberedFields fields;
    private final SampleTools tools;

    public CollectionSampler(SampleSource source,
                             BooleanSupplier connectionClosed,
                             RememberedFields fields,
                             SampleTools tools) {
        this.source = Objects.requireNonNull(source, "source");
        this.connectionClosed = Objects.requireNonNull(connectionClosed, "connectionClosed");
        this.fields = Objects.requireNonNull(fields, "fields");
        this.tools = Objects.requireNonNull(tools, "tools");
    }

    /**
     * Wires the production collaborators: a FieldFinder-backed scanner using the policy of the
     * given fields, System::nanoTime as the clock, and default limits. The connection's isClosed
     * also serves as the cancellation check handed to the scanner.
     */
    public static CollectionSampler create(MongoServerConnection connection,
                                           String database,
                                           String collection,
                                           RememberedFields fields) {
        FieldFinder finder = new FieldFinder();
        SampleTools tools = new SampleTools(
                new ScannerSlices(finder, fields.getPolicy()),
                System::nanoTime,
                SampleLimits.DEFAULT
        );
        return new CollectionSampler(
                new DriverSampleSource(connection, database, collection, tools.limits()),
                connection::isClosed,
                fields,
                tools
        );
    }

    @Override
    public void sample() throws FirstLookException {
        // When the snapshot already covers everything, there is nothing left to learn, so neither
        // the scanner nor the cursor is touched.
        if (fields.getSnapshot().isEverything()) {
            return;
        }
        checkNotClosed();
        try {
            checkScannerState();
            // The start time is read after the status check, so the status wait does not count
            // against the sampling cap; that wait is bounded separately by maxDuration.
            sampleCursor(tools.clock().getAsLong());
        } catch (FirstLookException ex) {
            throw ex;
        } catch (SampleException ex) {
            throw rethrowSampleError(ex);
        } catch (RuntimeException ex) {
            throw translateFailure(ex);
        }
    }

    /**
     * The connection is checked again after the status call because that call can take up to
     * maxDuration. UNAVAILABLE becomes a scanner rejection, which counts as a failure; any other
     * non-READY state is a FirstLookException, which counts as a stop.
     */
    private void checkScannerState() throws FirstLookException {
        ScannerState state = acquireScannerState();
        checkNotClosed();
        if (state == ScannerState.UNAVAILABLE) {
            throw SampleException.scanRejected(ScannerErrorCode.SCANNER_UNAVAILABLE);
        }
        if (state != ScannerState.READY) {
            throw new FirstLookException(StopReason.SCANNER_NOT_READY);
        }
    }

    /**
     * Cancellation of the status wait becomes an interrupted SampleException. Any other runtime
     * exception becomes a rejection that keeps only the exception's simple class name.
     */
    private ScannerState acquireScannerState() throws FirstLookException {
        try {
            return tools.scanner()
                    .status(
                            tools.limits().maxDuration(),
                            connectionClosed
                    );
        } catch (MaskingCancelledException ex) {
            throw rethrowSampleError(SampleException.interrupted());
        } catch (RuntimeException ex) {
            throw rethrowSampleError(SampleException.scanRejectedFor(ex.getClass()));
        }
    }

    /**
     * The finally block closes the cursor whether draining completes, returns early or throws; a
     * failure to close is only logged.
     */
    private void sampleCursor(long startedAtNanos) throws FirstLookException {
        MongoCursor cursor = source.openCursor();
        try {
            drainCursor(cursor, startedAtNanos);
        } finally {
            closeQuietly(cursor);
        }
    }

    /**
     * Example: with maxDocuments 100 and batchSize 20, at most 100 documents are read and flushed
     * in batches of up to 20. A batch is also flushed early whenever the cursor's local buffer
     * runs empty, so the scanner sees data before the next server round trip. The method returns
     * as soon as a flush reports that everything is known. Documents still in the batch are
     * flushed after the loop.
     */
    private void drainCursor(MongoCursor cursor, long startedAtNanos) throws FirstLookException {
        List batch = new ArrayList<>(tools.limits().batchSize());
        int documents = 0;
        while (documents < tools.limits().maxDocuments()
                && hasNextInTime(cursor, startedAtNanos)) {
            checkNotCapped(startedAtNanos);

            Document document = (Document) cursor.next();
            batch.add(toSample(document));
            documents++;

            // Because && short-circuits, flushBatch runs only when batchFull is true.
            if (batchFull(batch, cursor) && flushBatch(batch, startedAtNanos)) {
                return;
            }
        }
        if (!batch.isEmpty()) {
            flushBatch(batch, startedAtNanos);
        }
    }

    /**
     * Closure and the time cap are checked only when the local buffer is empty and a server cursor
     * remains, that is, when hasNext would fetch another batch from the server. Documents already
     * buffered are returned without these checks.
     */
    private boolean hasNextInTime(MongoCursor cursor, long startedAtNanos) throws FirstLookException {
        if (cursor.available() == 0 && cursor.getServerCursor() != null) {
            checkNotClosed();
            checkNotCapped(startedAtNanos);
        }
        return cursor.hasNext();
    }

    private boolean batchFull(List batch, MongoCursor cursor) {
        return batch.size() >= tools.limits().batchSize()
                || cursor.available() == 0;
    }

    /**
     * A conversion failure keeps only the exception class, not its message.
     */
    private static DocumentAttribute toSample(Document document) {
        try {
            return JsonDocumentReader.fromDocument(document);
        } catch (RuntimeException ex) {
            throw SampleException.conversionError(ex.getClass());
        }
    }

    /**
     * Returns true when the remembered snapshot covers everything after this batch is merged. The
     * scanner gets only the time left under the cap, which keeps the whole sample within
     * maxDuration. The batch is cleared only after a successful merge; on failure the exception
     * leaves it as it is.
     */
    private boolean flushBatch(List batch, long startedAtNanos)
            throws FirstLookException {
        checkNotClosed();
        checkNotCapped(startedAtNanos);
        java.time.Duration timeout = remainingTime(startedAtNanos);
        try {
            fields.remember(
                    tools.scanner()
                            .fetch(
                                    batch,
                                    timeout,
                                    connectionClosed
                            )
            );
        } catch (ScanException ex) {
            throw rethrowSampleError(SampleException.scanRejected(ex.getErrorCode()));
        } catch (MaskingCancelledException ex) {
            throw rethrowSampleError(SampleException.interrupted());
        }
        batch.clear();
        return fields.getSnapshot().isEverything();
    }

    /**
     * Throws once elapsed time reaches maxDuration; remainingTime clamps negative values to zero,
     * so isZero covers overruns too.
     */
    private void checkNotCapped(long startedAtNanos) {
        if (remainingTime(startedAtNanos).isZero()) {
            throw SampleException.capExceeded();
        }
    }

    /**
     * Example: with maxDuration 10 s and 12 s elapsed, the remainder is -2 s, which is clamped to
     * zero.
     */
    private java.time.Duration remainingTime(long startedAtNanos) {
        long elapsedNanos = tools.clock().getAsLong() - startedAtNanos;
        long remainingNanos = tools.limits().maxDuration().toNanos() - elapsedNanos;
        return java.time.Duration.ofNanos(Math.max(0L, remainingNanos));
    }

    @Override
    public String toString() {
        // Truncates to whole seconds, so 1500 ms is shown as 1s.
        long seconds = TimeUnit.NANOSECONDS.toSeconds(tools.limits().maxDuration().toNanos());
        return "CollectionSampler[" + seconds + "s]";
    }

    /**
     * The job treats a FirstLookException as a stop, not a failure, so a closed connection is
     * never counted as a failed sample.
     */
    private void checkNotClosed() throws FirstLookException {
        if (connectionClosed.getAsBoolean()) {
            throw new FirstLookException();
        }
    }

    /**
     * Always throws; the return type only lets callers write throw. The interrupt flag is restored
     * first so code further up still sees the interruption. A closed connection then takes
     * precedence, and otherwise only the exception's class name is kept.
     */
    private RuntimeException translateFailure(RuntimeException ex) throws FirstLookException {
        if (ex instanceof MongoInterruptedException) {
            Thread.currentThread().interrupt();
        }
        checkNotClosed();
        if (ex instanceof MongoInterruptedException) {
            throw SampleException.interrupted();
        }
        throw SampleException.driverError(ex.getClass());
    }

    /**
     * A closed connection takes precedence over the given error.
     */
    private SampleException rethrowSampleError(SampleException error) throws FirstLookException {
        checkNotClosed();
        throw error;
    }

    private static void closeQuietly(MongoCursor cursor) {
        try {
            cursor.close();
        } catch (RuntimeException ex) {
            Logger.debug(
                    "PII first look could not close its cursor: {}",
                    ex.getClass().getName()
            );
        }
    }
}
