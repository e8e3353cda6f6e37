package t3.utils.hex.paging;

import com.mongodb.MongoException;
import com.mongodb.MongoInterruptedException;
import com.mongodb.MongoSocketException;

import java.time.Duration;
import java.time.Instant;
import java.util.function.Function;

import org.bson.Document;
import org.pmw.tinylog.Logger;

import app.masking.MaskingService;
import app.query.masking.MaskerProvider;
import app.utils.DocumentQueryResult;
import app.utils.connman.MongoServerConnection;
import app.utils.docsview.CancellableTask;
import t3.utils.document.DocumentAttribute;
import app.utils.hex.JsonDocumentReader;
import app.utils.hex.MongoConverter;
import t3.utils.query.spec.QuerySpec;

/**
 * Base class for page-fetcher strategies; a fetcher streams a page's
 * documents from a MongoDB server and is cancellable once started.
 */
public abstract class AbstractPageFetcher implements CancellableTask {

    /**
     * Message for a retrieval failure that has no more specific cause.
     */
    private static final String RETRIEVAL_ERROR_SUFFIX =
            ": An error occurred while retrieving documents!";
    /** The active MongoDB connection used for the find operation. */
    protected final MongoServerConnection connection;
    /** The query specification for this fetch. */
    protected final QuerySpec request;
    /** Number of the last document read, used to number the documents. */
    protected int documentNumber = 0;
    /**
     * The caller-supplied listener notified of the page's outcome.
     */
    private final PageResultListener resultListener;
    /**
     * Value reported by {@link #getProgress()}; set to {@code -2} when
     * reading starts.
     */
    protected volatile long cursorId = 0L;
    /**
     * Running document counter for the current page.  Written by the worker
     * thread and read by {@link #getTotal()} — hence {@code volatile}.
     */
    protected volatile long documentCount = 0;
    /**
     * The result accumulated during the page fetch.
     */
    protected final DocumentQueryResult pageResult;
    /**
     * Set to {@code true} by {@link #run()} before the documents are read.
     */
    protected volatile boolean started = false;
    /**
     * Set to {@code true} once the page has been fetched and masked, or when
     * the fetcher is cancelled.
     */
    protected volatile boolean finished = false;
    /**
     * Set to {@code true} by {@link #cancel()} to request an early stop of
     * the iteration loop.
     */
    private volatile boolean cancelRequested = false;
    /**
     * Tracks whether the background thread's interrupt flag has been seen set.
     * Once {@code true} the loop stops even if {@link #cancelRequested} is
     * still {@code false}.
     */
    private boolean interrupted = false;
    /** Shared formatter for stringifying paged document {@code _id} values as internal annotations. */
    private final MongoConverter idFormatter = new MongoConverter();

    /** Masks the pages with the protection derived from the connection and request. */
    private final PageMasker masker;

    /**
     * @param connection     active MongoDB connection
     * @param request        the query request to execute
     * @param resultListener callback notified on completion, abort, or failure
     */
    AbstractPageFetcher(
            final MongoServerConnection connection,
            final QuerySpec request,
            final PageResultListener resultListener) {
        this(connection, request, resultListener,
                new ServicePageProtection(MaskingService.getDefault(), connection, request));
    }

    /**
     * @param connection      active MongoDB connection
     * @param request         the query request to execute
     * @param resultListener  callback notified on completion, abort, or failure
     * @param protectionFactory supplies the masking protection for each page
     */
    AbstractPageFetcher(
            final MongoServerConnection connection,
            final QuerySpec request,
            final PageResultListener resultListener,
            final Function protectionFactory) {
        this(connection, request, resultListener,
                MaskerProvider.of(protectionFactory));
    }

    /**
     * @param connection active MongoDB connection
     * @param request    the query request to execute
     * @param resultListener  callback notified on completion, abort, or failure
     * @param protectionProvider supplies the masking protection for each page
     */
    AbstractPageFetcher(
            final MongoServerConnection connection,
            final QuerySpec request,
            final PageResultListener resultListener,
            final MaskerProvider protectionProvider) {
        // Preparation needs both request and connection; without either the fetcher is still
        // built.
        if (request != null && connection != null) {
            request.prepare(connection);
        }
        this.connection = connection;
        this.request = request;
        this.resultListener = resultListener;
        this.masker = new PageMasker(protectionProvider);
        // Built before attach, so the result sees the request before its connection is attached.
        this.pageResult = new DocumentQueryResult(request);
        if (this.request != null) {
            this.request.attach(this.connection);
        }
    }

    /**
     * Returns {@code database.collection@address} for this fetcher's request.
     */
    private String locationName() {
        return this.request.database() + "." + this.request.collection() + "@" + this.connection.getSettings().getDisplayHost();
    }

    /**
     * Executes this fetcher as a background task: reads the page's documents,
     * masks them and then dispatches one of the following callbacks on the
     * worker thread:
     *
     * <ul>
     *   <li>{@link PageResultListener#onComplete(DocumentQueryResult)} — the page was collected.</li>
     *   <li>{@link PageResultListener#onAbort(DocumentQueryResult)} — cancelled or interrupted before completion.</li>
     *   <li>{@link PageResultListener#onFailure(DocumentQueryResult, Throwable)} — an error occurred.</li>
     * </ul>
     */
    @Override
    public void run() {
        final Instant started = startTiming();
        // Numbering continues from the last document read, so successive runs number on across
        // pages.
        final PageOutcome result = fetchPage(this.documentNumber + 1);
        // Set before notifying, so the listener already sees the fetcher as finished.
        this.finished = true;
        notifyListener(result, started);
    }

    /**
     * Fetches and masks the next page.  Returns a {@link PageOutcome}
     * describing completion status and, on failure, the error.
     *
     * @param skip the number given to the page's first document
     * @return page result
     */
    private PageOutcome fetchPage(final int skip) {
        try {
            Logger.debug("{} starting {}", getClass().getSimpleName(), this.request);
            // Captured before the query runs, so the first look can be taken while documents are
            // read.
            prepareFirstLook();
            final PageOutcome page = runQuery();
            final PageOutcome masked =
                this.masker.mask(page, this.pageResult, skip, this::shouldStop);
            Logger.debug("{} returned from {} yielding {} document(s)", getClass().getSimpleName(),
                    this.request, this.documentCount);
            return masked;
        } catch (final Throwable t) {
            // Documents are discarded on any escape so an unmasked page never reaches the
            // listener.
            this.pageResult.documents().clear();
            return PageOutcome.failed(t);
        }
    }

    /**
     * Whether the first look is captured before the page is masked.
     * {@code false} by default.
     *
     * @return {@code true} to capture the first look
     */
    protected boolean usesFirstLook() {
        return false;
    }

    private void prepareFirstLook() {
        if (usesFirstLook()) {
            this.masker.captureFirstLook();
        }
    }

    private Instant startTiming() {
        this.started = true;
        this.finished = false;
        // Reset per run, so getTotal counts only the current page.
        this.documentCount = 0;
        return Instant.now();
    }

    private PageOutcome runQuery() {
        try {
            return pumpDocuments();
        } catch (final MongoInterruptedException ex) {
            return PageOutcome.aborted();
        } catch (final Exception ex) {
            return PageOutcome.failed(wrapException(ex));
        } catch (final OutOfMemoryError oomErr) {
            // Frees the held documents first, to make room for building the failure.
            this.pageResult.documents().clear();
            return PageOutcome.failed(new Exception("Out of heap memory.", oomErr));
        } catch (final Error nonExErr) {
            Logger.error(nonExErr, "Unexpected error: " + nonExErr);
            return PageOutcome.failed(new Exception(
                    withLocation(RETRIEVAL_ERROR_SUFFIX), nonExErr));
        }
    }

    private PageOutcome pumpDocuments() {
        // -2 marks that reading has started; it is the value getProgress reports.
        this.cursorId = -2L;
        while (!shouldStop()) {
            if (!this.request.hasNext()) {
                // Only a drained cursor finishes the batch and closes; a batch-limit stop leaves
                // the cursor open for the next page.
                this.pageResult.finishBatch();
                closeCursor();
                return PageOutcome.completed();
            }
            if (batchLimitReached()) {
                // subclass-driven early termination
                return PageOutcome.completed();
            }
            readOneDocument();
        }
        return PageOutcome.aborted();
    }

    private void readOneDocument() {
        final Document mongoDoc = this.request.nextDocument();
        this.pageResult.startDocument();
        // Incremented before conversion so the annotation carries this document's number.
        this.documentNumber++;
        this.pageResult.addDocument(toPageDocument(mongoDoc));
        this.documentCount++;
    }

    private DocumentAttribute toPageDocument(final Document mongoDoc) {
        final DocumentAttribute docAttr = JsonDocumentReader.readDocument(mongoDoc);
        docAttr.setName("(" + this.documentNumber + ")"
                + (docAttr.hasChild("_id")
                ? " {_id : " + this.idFormatter.stringify(docAttr.getId()) + "}"
                : ""));
        return docAttr;
    }

    private Throwable wrapException(final Exception ex) {
        if (ex instanceof PageFetchException) {
            return ex;
        }
        if (ex instanceof MongoSocketException) {
            return new Exception(withLocation("Connection error!"), ex);
        } else if (ex instanceof MongoException) {
            return new Exception(withLocation("Database error!"), ex);
        } else {
            Logger.error(ex, "Unexpected error: " + ex);
            // Only exceptions that are not from MongoDB are logged with their stack trace here.
            if (ex instanceof IllegalStateException) {
                return new Exception(withLocation(": Connection was closed!"), ex);
            } else {
                return new Exception(withLocation(RETRIEVAL_ERROR_SUFFIX), ex);
            }
        }
    }

    /**
     * Prefixes a retrieval-failure message with this fetcher's own location,
     * so a background failure can be traced to the exact
     * {@code database.collection@host} that produced it.
     */
    private String withLocation(final String detail) {
        return "[" + currentLocation() + "] " + detail;
    }

    /**
     * Builds {@code database.collection@host} for the failure message, or
     * {@code unknown location} when it cannot be built.
     */
    private String currentLocation() {
        try {
            return locationName();
        } catch (final RuntimeException | LinkageError e) {
            Logger.warn(e, "Could not build the location for a retrieval failure");
            return "unknown location";
        }
    }

    /**
     * Dispatches the matching listener callback, attaching the elapsed
     * {@link Duration} to the result on completion.
     */
    private void notifyListener(final PageOutcome outcome, final Instant started) {
        switch (outcome.status()) {
            // Only a completed page gets a duration; aborted and failed pages keep none.
            case COMPLETED:
                pageResult.setDuration(Duration.between(started, Instant.now()));
                resultListener.onComplete(pageResult);
                break;
            case ABORTED:
                resultListener.onAbort(pageResult);
                break;
            case FAILED:
                resultListener.onFailure(pageResult, outcome.failure());
                break;
        }
    }

    /**
     * Returns {@code true} if the iteration loop should stop (that being, if cancel()
     * was called, or if the background
     * thread has been interrupted).
     *
     * @return {@code true} if the fetcher should stop
     */
    private boolean shouldStop() {
        if (cancelRequested || interrupted) {
            return true;
        }
        // The interrupt is remembered, so the loop stops even if the flag is later cleared.
        interrupted = Thread.currentThread().isInterrupted();
        return interrupted;
    }

    /**
     * Returns {@code true} when the current batch or page is full.  The base
     * implementation always returns {@code false}.
     * Override to implement client-side batch truncation.
     *
     * @return {@code true} to cut the page early; {@code false} to continue.
     */
    protected boolean batchLimitReached() {
        return false;
    }

    /**
     * Closes the MongoDB cursor held by the current request, if any.
     */
    private void closeCursor() {
        if (this.request != null) {
            this.request.close();
        }
    }

    // -----------------------------------------------------------------------
    // CancellableTask interface
    // -----------------------------------------------------------------------
    /**
     * {@inheritDoc}
     *
     * @return {@code true} once {@link #run()} has started
     */
    @Override
    public boolean isRunning() {
        return started;
    }

    /**
     * {@inheritDoc}
     *
     * @return {@code true} once the page has been fetched and masked, or the
     *         fetcher was cancelled
     */
    @Override
    public boolean isFinished() {
        return finished;
    }

    /**
     * {@inheritDoc}
     *
     * <p>Sets the {@link #cancelRequested} flag, which the iteration loop
     * checks on every cycle, and marks the fetcher as finished.</p>
     */
    @Override
    public void cancel() {
        cancelRequested = true;
        // Marks finished at once, before the worker thread has actually stopped.
        finished = true;
    }

    /**
     * {@inheritDoc}
     *
     * @return the progress value
     */
    @Override
    public long getProgress() {
        return this.cursorId;
    }

    /**
     * {@inheritDoc}
     *
     * @return the document count as progress denominator
     */
    @Override
    public long getTotal() {
        return this.documentCount;
    }

    /**
     * Computes the batch size to use for this fetch session.  Different
     * implementations may query collection statistics, apply a fixed limit,
     * or use any other policy.
     *
     * @return the positive document count to request per fetch operation
     */
    protected abstract int computeBatchSize();
}
