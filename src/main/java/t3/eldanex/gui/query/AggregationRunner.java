/*
 * Background task that runs one aggregation against the editor's current collection and hands the
 * outcome back on the SWT display thread. Each run is tracked by requestId in the editor's
 * pendingRuns map. The UI-thread callback removes that entry and reports only when the removed
 * value is true, so a run whose entry is gone or not true is dropped silently. Pipelines that
 * ExportTarget recognises as ending in merge or out are written to a collection and reported with
 * a null cursor. Other pipelines hand over an open cursor, and failures are shown in a dialog and
 * passed to onRunFailed.
 */
package t3.eldanex.gui.query;

import com.mongodb.AggregationOptions;
import com.mongodb.client.AggregateIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;

import java.time.Duration;
import java.time.Instant;
import java.util.LinkedList;
import java.util.List;

import org.bson.Document;
import org.eclipse.swt.widgets.Display;

import t3.utils.mongo.aggregation.RunSettings;

class AggregationRunner implements Runnable {
    /**
     * Key into the editor's pendingRuns map that identifies this run.
     */
    private final int requestId;
    private final RunSettings settings;
    /**
     * Supplied by the caller. The reported duration runs from here until the server returns the
     * cursor or finishes writing, not until results are consumed.
     */
    private final Instant startTime;
    private final Display display;
    /**
     * Receives the result callbacks. ownerComposite, by contrast, supplies the connection, the
     * disposal state and the pending-run bookkeeping.
     */
    private final AggregationResultHandler owner;
    private final RunSettings secondarySettings;
    private final RunMode operationMode;
    final AggregationEditor ownerComposite;

    public AggregationRunner(AggregationEditor owner, int requestId, RunSettings settings, Instant startTime,
            Display display, AggregationResultHandler resultsOwner, RunSettings secondarySettings, RunMode operationMode) {
        this.ownerComposite = owner;
        this.requestId = requestId;
        this.settings = settings;
        this.startTime = startTime;
        this.display = display;
        this.owner = resultsOwner;
        this.secondarySettings = secondarySettings;
        this.operationMode = operationMode;
    }

    @Override
    public void run() {
        try {
            // A disposed editor cannot show results, so the pending entry is dropped right here on
            // the worker thread and no UI call is made.
            if (ownerComposite.isDisposed()) {
                ownerComposite.pendingRuns.remove(Integer.valueOf(requestId));
                return;
            }
            // The connection, database and collection are read from the editor when the task runs,
            // not when it was created.
            MongoCollection<Document> collection = ownerComposite.sourceSelector.getConnection()
                    .getDatabase(ownerComposite.getDatabaseName()).getCollection(ownerComposite.getCollectionName());
            // Copied into a mutable list so that an empty pipeline can be padded. It then runs as
            // a single empty $match, which passes every document through.
            List<Document> aggregation = new LinkedList<>(settings.getPipeline());
            if (aggregation.isEmpty()) {
                aggregation.add(new Document("$match", new Document()));
            }
            AggregationOptions originalOptions = settings.getAggregationOptions();
            // The stored aggregation options and max time are applied to the driver iterable
            // before execution.
            AggregateIterable<Document> aggregate = RunSettings.applyOptions(collection.aggregate(aggregation),
                    originalOptions, settings.getMaxTime());
            if (ExportTarget.isLastStageMergeOrOutAndAtlasSpecific(aggregation)) {
                // toCollection executes the pipeline and writes its output on the server. There is
                // no cursor to hand over, so onRunCompleted receives null.
                aggregate.toCollection();
                Duration duration = Duration.between(startTime, Instant.now());
                display.asyncExec(() -> {
                    Boolean hasPending = ownerComposite.pendingRuns.remove(Integer.valueOf(requestId));
                    // Reporting needs the removed entry to be exactly TRUE. A missing entry and a
                    // false entry both end the callback.
                    if (ownerComposite.isDisposed() || !Boolean.TRUE.equals(hasPending)) {
                        return;
                    }
                    owner.onRunCompleted(ownerComposite.getConnection(), null, duration, settings, secondarySettings,
                            operationMode);
                    // Only a full-pipeline run turns the run control back on here. Other modes
                    // leave it unchanged in this class.
                    if (operationMode == RunMode.FullPipeline) {
                        ownerComposite.setRunEnabled(true);
                    }
                });
            } else {
                // iterator() starts the query on this worker thread, so the UI thread only
                // receives the already open cursor.
                MongoCursor<Document> cursor = aggregate.iterator();
                Duration duration = Duration.between(startTime, Instant.now());
                display.asyncExec(() -> {
                    Boolean hasPending = ownerComposite.pendingRuns.remove(Integer.valueOf(requestId));
                    if (ownerComposite.isDisposed()) {
                        return;
                    }
                    if (hasPending != null && hasPending.booleanValue()) {
                        owner.onRunCompleted(ownerComposite.getConnection(), cursor, duration, settings,
                                secondarySettings, operationMode);
                        if (operationMode == RunMode.FullPipeline) {
                            ownerComposite.setRunEnabled(true);
                        }
                    }
                });
            }
        } catch (Exception e) {
            // Failures from the connection lookup, the pipeline setup or the execution all end up
            // here. The dialog and the failure callback run on the UI thread under the same
            // pending check.
            display.asyncExec(() -> {
                Boolean hasPending = ownerComposite.pendingRuns.remove(Integer.valueOf(requestId));
                if (ownerComposite.isDisposed()) {
                    return;
                }
                if (hasPending != null && hasPending.booleanValue()) {
                    t3.utils.gui.connection.MessageDialogs.showThrowableError(ownerComposite.getShell(), "Unable to run aggregate",
                            "The following error occurred while attempting to run the aggregate query", e);
                    owner.onRunFailed(ownerComposite.getConnection(), operationMode);
                    if (operationMode == RunMode.FullPipeline) {
                        ownerComposite.setRunEnabled(true);
                    }
                }
            });
        }
    }
}
