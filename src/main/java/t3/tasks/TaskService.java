/*
 * Runs one saved task synchronously and reduces how it ended to a TaskResult. run picks the work
 * by the item's concrete class. Export and import runners report through an Outcome listener, the
 * two SQL migrations and the script runner return their counts directly, and masking jobs are
 * validated before they run. Failures from listeners, validation, scripts and any thrown exception
 * all land in one list, and an empty list means success with the document or script count.
 */
package t3.tasks;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.bson.Document;

import app.utils.connman.MongoServerConnection;
import app.utils.connman.ProgressMonitor;
import app.veltavio.MongoToSqlMigration;
import app.veltavio.SqlToMongoMigration;
import app.veltavio.TableName;
import eldanex.gui.datamasking.datamaskinggui.datamaskingtab.MaskingJob;
import t3.eldanex.gui.model.ScriptJob;
import t3.eldanex.gui.model.ScriptJobUnit;
import t3.model.DataItem;
import t3.model.DataMaskingItem;
import t3.model.ExportItem;
import t3.model.ImportItem;
import t3.model.IntelliShellScriptItem;
import t3.model.MigrationFromSqlItem;
import t3.model.MigrationSpec;
import t3.model.MigrationToSqlItem;
import t3.tools.ShellProcessFactory;
import t3.utils.export.ExportFormat;
import t3.utils.export.run.Connections;
import t3.utils.export.run.ExportRunner;
import t3.utils.export.run.ImportRunner;
import t3.utils.export.run.MongodumpExport;
import t3.utils.export.run.MongorestoreImport;
import t3.utils.export.task.operation.OperationListener;
import t3.utils.export.task.operation.OperationResult;
import t3.utils.shell.ShellCommand;
import t3.utils.shell.ShellOutput;
import t3.utils.shell.ShellSession;
import t3.veltavio.model.SqlConnection;

/**
 * Runs a saved task without its editor: from the tasks list, in the background, or on its
 * schedule.
 */
public final class TaskService {

    private TaskService() {
    }

    /** Collects how a run ended. */
    private static final class Outcome implements OperationListener {
        final List<String> failures = new ArrayList<>();
        long documents;

        @Override
        public void onSuccess(OperationResult result) {
            documents += result.getTotalCount();
        }

        @Override
        public void onCancelled(OperationResult result) {
            failures.add("cancelled");
        }

        @Override
        public void onFailed(OperationResult result, Throwable ex) {
            failures.add(ex.getMessage());
        }
    }

    /** Runs the task on the calling thread and says how it ended; never throws. */
    public static TaskResult run(DataItem item) {
        Outcome outcome = new Outcome();
        try {
            if (item instanceof ExportItem export) {
                if (export.getSpec().getFormat() == ExportFormat.MONGODUMP) {
                    new MongodumpExport(export.getSpec()).run(outcome);
                } else {
                    new ExportRunner(export.getSpec()).run(outcome);
                }
            } else if (item instanceof ImportItem imp) {
                if (imp.getSpec().isBson()) {
                    new MongorestoreImport(imp.getSpec()).run(outcome);
                } else {
                    new ImportRunner(imp.getSpec()).run(outcome);
                }
            } else if (item instanceof MigrationFromSqlItem from) {
                // Migrations return their own document counts instead of reporting through the
                // listener.
                outcome.documents = migrateFromSql(from.getJob());
            } else if (item instanceof MigrationToSqlItem to) {
                outcome.documents = migrateToSql(to.getJob());
            } else if (item instanceof DataMaskingItem masking) {
                MaskingJob job = masking.getMaskingJob();
                // Connections.open is called for both the source and the target before validation.
                Connections.open(job.getContext().getSourceConnection());
                Connections.open(job.getContext().getTargetConnection());
                // Each validation problem becomes a failure line, and any problem at all keeps the
                // job from running.
                job.validate().forEach(problem -> outcome.failures.add(problem.title() + ": " + problem.message()));
                if (outcome.failures.isEmpty()) {
                    job.run(outcome);
                }
            } else if (item instanceof IntelliShellScriptItem script) {
                // The cancel check always answers false, so a run started from here never stops
                // between units.
                long units = runScripts(script.getScriptJob(), outcome.failures, () -> false);
                if (outcome.failures.isEmpty()) {
                    // Scripts report the number of units run, not documents; when there are
                    // failures, control falls through to the joined failure result below.
                    return new TaskResult(true, units + " script(s) run.");
                }
            } else {
                return new TaskResult(false, item.getType().getDescription() + " tasks can only be run from their tab.");
            }
        } catch (Exception e) {
            // An exception from any branch, including the IllegalStateException from required,
            // becomes one failure line like those reported by a listener.
            outcome.failures.add(e.getMessage());
        }
        // Failures are joined one per line: a cancel followed by a failure x gives cancelled, a
        // newline, then x.
        return outcome.failures.isEmpty() ? new TaskResult(true, outcome.documents + " document(s) processed.")
                : new TaskResult(false, String.join("\n", outcome.failures));
    }

    /**
     * Copies each named table into a collection of the task's MongoDB database and sums the counts
     * the migration returns. One SQL connection serves all the tables and is closed by
     * try-with-resources even when a table fails; the first failure stops the remaining tables.
     */
    static long migrateFromSql(MigrationSpec job) throws Exception {
        SqlConnection sql = required(job.getSourceConnection());
        MongoServerConnection mongo = Connections.open(job.getMongoConnectionId());
        long total = 0;
        try (Connection connection = sql.open()) {
            for (String name : job.getNames()) {
                int dot = name.lastIndexOf('.');
                // Splits on the last dot, so sales.orders passes sales and orders as the last two
                // TableName arguments, while a name without a dot passes only the name.
                TableName table = dot < 0 ? new TableName(null, null, name) : new TableName(null, name.substring(0, dot), name.substring(dot + 1));
                total += SqlToMongoMigration.migrateTable(connection, sql.getSqlFormat(), table,
                        mongo.getDatabase(job.getMongoDatabase()).getCollection(table.getName()), null);
            }
        }
        return total;
    }

    /**
     * Mirrors migrateFromSql: each named collection is passed with an empty Document and migrated
     * over one shared SQL connection, and the counts are summed.
     */
    static long migrateToSql(MigrationSpec job) throws Exception {
        SqlConnection sql = required(job.getTargetConnection());
        MongoServerConnection mongo = Connections.open(job.getMongoConnectionId());
        long total = 0;
        try (Connection connection = sql.open()) {
            for (String collection : job.getNames()) {
                total += MongoToSqlMigration.migrateCollection(mongo.getDatabase(job.getMongoDatabase()).getCollection(collection),
                        new Document(), connection, sql.getSqlFormat(), collection, null);
            }
        }
        return total;
    }

    /**
     * Runs the script of each unit through mongosh on the unit's database (the shell's "test" for a
     * server) and writes the shell's output to the unit's target file. Failures are added to the
     * list, one a unit; returns the count of units whose file was written.
     */
    @SuppressWarnings("unchecked")
    public static long runScripts(ScriptJob job, List<String> failures, BooleanSupplier cancelled) {
        long written = 0;
        for (ScriptJobUnit unit : (List<ScriptJobUnit>) job.getUnits()) {
            // Checked before each unit, so a stop lets the current unit finish and then records
            // Stopped once.
            if (cancelled.getAsBoolean()) {
                failures.add("Stopped");
                break;
            }
            ShellSession session = null;
            try {
                MongoServerConnection connection = Connections.open(unit.getSourceId());
                String database = unit.getSource().getDatabaseName();
                session = new ShellSession(connection, database == null ? "test" : database, () -> {
                }, ShellProcessFactory.forSettings(connection.getSettings()), null);
                session.start(ProgressMonitor.NONE);
                // The error callback runs inside execute and a lambda cannot assign a local
                // variable, so a one-element array carries the reported exception out.
                Object[] failure = new Object[1];
                ShellOutput output = session.execute(new ShellCommand(unit.getScript(), false), null, cancelled,
                        (title, message, e) -> failure[0] = e);
                // Rethrowing sends a reported shell error to the catch below, so the unit counts
                // as failed and its file is not written.
                if (failure[0] instanceof Exception e) {
                    throw e;
                }
                Path file = Path.of(unit.getTarget().describe());
                // toAbsolutePath comes first because a bare file name such as out.txt has no
                // parent, and createDirectories would then be given null.
                Files.createDirectories(file.toAbsolutePath().getParent());
                Files.writeString(file, output.getText() == null ? "" : output.getText());
                written++;
            } catch (Exception e) {
                // Each failing unit adds one line prefixed with its unit number, and the loop
                // moves on to the next unit.
                failures.add("Unit " + unit.getUnitNumber() + ": " + e.getMessage());
            } finally {
                if (session != null) {
                    // Done in finally so every started session is stopped, whether the unit
                    // succeeded or not.
                    session.stop(true);
                }
            }
        }
        return written;
    }

    /**
     * Turns a deleted SQL connection into a readable error, which run records as a failure.
     */
    private static SqlConnection required(SqlConnection connection) {
        if (connection == null) {
            throw new IllegalStateException("The SQL connection used by this task no longer exists.");
        }
        return connection;
    }
}
