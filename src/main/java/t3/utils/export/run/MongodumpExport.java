/*
 * Runs mongodump once per source of an export spec, one source after another, each through a
 * `ViewExporter` whose `CompositeJob` is created in the given `JobRunner`. For each source,
 * `run()` builds the tool options and starts the export. It then blocks on a future that the job's
 * success, failure or cancel callbacks, or the exporter's error callback, complete. After that it
 * reports a result to the listener and collects a `UnitResult`. `cancel()` sets a flag that is
 * checked before each source and cancels the job that is running. The document count is summed
 * from the leaves of the job tree.
 */
package t3.utils.export.run;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import app.mongo.tools.MongoDump;
import app.mongo.tools.OptionName;
import app.utils.connman.MongoConnectionManager;
import app.utils.connman.ConnectionSettings;
import t3.tools.DumpSettings;
import t3.utils.connman.handle.ConnectionHandles;
import t3.utils.export.formatoptions.ExportOptions;
import t3.utils.export.run.ExportRunner.UnitResult;
import t3.utils.export.task.operation.OperationListener;
import t3.utils.export.task.operation.OperationResult;
import t3.utils.export.task.sink.ViewExporter;
import t3.utils.jobs.CompositeJob;
import t3.utils.jobs.JobRunner;
import t3.utils.jobs.ProgressPlacement;
import t3.utils.runtime.ToolVersionMode;
import t3.utils.transfer.task.TaskRunner;

/**
 * A BSON export: each source is dumped by mongodump into the target folder (or archive file)
 * through a {@link ViewExporter}, whose jobs (one per database and collection) show in the job
 * list given, and end with what mongodump's log reported.
 */
public class MongodumpExport {

    private final ExportSpec spec;
    /**
     * Checked only between sources; the running source is stopped through `current` instead.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean();
    /**
     * Its own runner unless `withJobs` replaces it; `run()` reads this field for every source, so
     * replace it before calling `run()`.
     */
    private JobRunner jobs = new JobRunner();
    /**
     * Volatile because `cancel()` reads it from another thread while `run()` sets it.
     */
    private volatile CompositeJob current;

    public MongodumpExport(ExportSpec spec) {
        this.spec = spec;
    }

    /** Where the export's jobs are shown (the main window's operations); by default they are kept apart. */
    public MongodumpExport withJobs(JobRunner jobs) {
        this.jobs = jobs;
        return this;
    }

    public void cancel() {
        cancelled.set(true);
        CompositeJob job = current;
        if (job != null) {
            job.cancel();
        }
    }

    private static boolean blank(String s) {
        return s == null || s.isBlank();
    }

    /** One mongodump run per source. */
    public List<UnitResult> run(OperationListener listener) throws Exception {
        List<UnitResult> results = new ArrayList<>();
        for (SourceSpec source : spec.getSources()) {
            // Sources skipped after a cancel add no `UnitResult`, so the list can be shorter than
            // the spec's sources.
            if (cancelled.get()) {
                break;
            }
            // A missing connection throws out of `run()`, so the results already gathered for
            // earlier sources are not returned.
            ConnectionSettings settings = MongoConnectionManager.getInstance().findConnection(source.getConnectionId());
            if (settings == null) {
                throw new IllegalStateException("The connection used by this task no longer exists.");
            }
            MongoDump mongodump = new MongoDump(Tools.mongodump(settings), ToolVersionMode.AUTO.getVersionString());
            // A `SERVER` source passes a null database, so mongodump is not limited to one
            // database.
            String database = source.getKind() == SourceSpec.Kind.SERVER ? null : source.getDatabase();
            ExportOptions options = new ExportOptions(database, source.getCollection(), null);
            String output = spec.getTarget().getPath();
            // The same option name is used as the key and for the option; an archive gets a single
            // file path, otherwise the path is an output folder.
            options.add(spec.isArchive() ? OptionName.ARCHIVE : OptionName.OUT,
                    mongodump.createOption(spec.isArchive() ? OptionName.ARCHIVE : OptionName.OUT, output));
            if (spec.isGzip()) {
                options.add(OptionName.GZIP, mongodump.createFlag(OptionName.GZIP));
            }
            // Users and roles are dumped only for a whole database: a database is set and no
            // collection is set. A `SERVER` source has a null database, so it never gets this
            // flag.
            if (spec.isDumpUsersAndRoles() && database != null && source.getCollection() == null) {
                options.add(OptionName.DUMP_DB_USERS_AND_ROLES, mongodump.createFlag(OptionName.DUMP_DB_USERS_AND_ROLES));
            }
            // A filter only applies to a collection source; for database and server sources it is
            // ignored.
            if (source.getCollection() != null && !blank(source.getFilter())) {
                // The exporter deletes the query file when the export ends.
                Path query = Files.createTempFile("export-query", ".json");
                Files.writeString(query, source.getFilter());
                options.add(OptionName.QUERY_FILE, mongodump.createOption(OptionName.QUERY_FILE, query.toString()));
            }

            // Gets null on success, the error on failure, or a "Stopped" exception on cancel. Once
            // the future is complete, later completions are ignored, so the first outcome is the
            // one kept.
            CompletableFuture<Throwable> ended = new CompletableFuture<>();
            CompositeJob job = jobs.newJob().title("BSON export of " + source.describe())
                    .flags(ProgressPlacement.PROGRESS_IN_TITLE, ProgressPlacement.PROGRESS_AS_NUM_OF_FINISHED_CHILDREN)
                    .onSuccess(message -> {
                        ended.complete(null);
                        return null;
                    }).onFailure(ended::complete).onCancel(message -> {
                        ended.complete(new Exception("Stopped"));
                        return null;
                    }).build();
            // Set before the export starts so that `cancel()` can stop this job.
            current = job;
            listener.onMessage("Exporting " + source.describe());
            new ViewExporter(new DumpSettings(mongodump, options), settings, options).export(new TaskRunner(),
                    ConnectionHandles.OPEN_OR_CONNECT, jobs, job, error -> {
                        job.fail((Throwable) error);
                        ended.complete((Throwable) error);
                    }, false);
            // Blocks until one of the callbacks completes the future; a cancelled source therefore
            // ends in `onFailed` with the "Stopped" error.
            Throwable error = ended.get();
            OperationResult result = new OperationResult((int) documents(job), 0, 0, null);
            if (error != null) {
                listener.onFailed(result, error);
            } else {
                listener.onSuccess(result);
            }
            // Every `UnitResult` names the same output path, since all sources write into the one
            // target.
            results.add(new UnitResult(source.describe(), output, result, error));
        }
        return results;
    }

    /** The documents the jobs of the collections were done with. */
    private static long documents(CompositeJob job) {
        // A leaf job gives its own progress and a parent gives the sum of its children. For
        // example, a database job whose two collection jobs reached 10 and 5 yields 15.
        if (job.getChildren().isEmpty()) {
            return job.getCurrent();
        }
        return job.getChildren().stream().mapToLong(MongodumpExport::documents).sum();
    }
}
