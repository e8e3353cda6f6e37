/*
 * Builds the reader of documents for an import spec and runs the job that writes them into the
 * target collection. `source()` picks the reader by the spec's kind, and `run()` opens the target
 * and chooses one of three job types: a masked job when masking rules are set, a file job for
 * JSON, and otherwise a job fed by `source()`. The job is kept in a volatile field so that
 * `cancel()`, called from another thread, can reach it. A cancel that comes before `run()` has
 * assigned the job does nothing.
 */
package t3.utils.export.run;

import java.nio.file.Path;

import org.bson.Document;
import org.bson.conversions.Bson;

import app.utils.connman.MongoServerConnection;
import app.utils.connman.SqlConnectionManager;
import app.veltavio.SqlImportSource;
import eldanex.gui.datamasking.datamaskinggui.datamaskingtab.MaskingMethod;
import t3.utils.connman.wrapper.ConnectionFactory;
import t3.utils.export.CollectionImportSource;
import t3.utils.export.CsvImportSource;
import t3.utils.export.FileImportSource;
import t3.utils.export.ImportSource;
import t3.utils.export.task.TaskFactory;
import t3.utils.export.task.operation.OperationJob;
import t3.utils.export.task.operation.OperationListener;
import t3.utils.export.task.operation.OperationResult;
import t3.veltavio.model.SqlConnection;

/**
 * Runs a JSON, CSV, SQL or collection import into the target collection (BSON imports run
 * mongorestore, see MongorestoreImport).
 */
public class ImportRunner {

    private final ImportSpec spec;
    /**
     * Null until `run()` assigns it; volatile so a cancelling thread sees the job that `run()`
     * set.
     */
    private volatile OperationJob job;

    public ImportRunner(ImportSpec spec) {
        this.spec = spec;
    }

    public void cancel() {
        OperationJob current = job;
        if (current != null) {
            current.cancel();
        }
    }

    /**
     * A null or blank text gives null, which is passed on as "no filter, projection or sort"; any
     * other text must be valid JSON for `Document.parse`.
     */
    private static Bson json(String text) {
        return text == null || text.isBlank() ? null : Document.parse(text);
    }

    /** The documents the import reads. */
    public ImportSource source() throws Exception {
        // `BSON_FOLDER` and `BSON_ARCHIVE` reach the default branch and throw, so `source()` must
        // not be called for them.
        switch (spec.getKind()) {
            case JSON:
                return new FileImportSource(spec.getSourcePath());
            case CSV:
                return new CsvImportSource(Path.of(spec.getSourcePath()), spec.getCsvOptions());
            case SQL: {
                SqlConnection sql = (SqlConnection) SqlConnectionManager.getInstance().findById(spec.getSqlConnectionId());
                if (sql == null) {
                    throw new IllegalStateException("The SQL connection used by this import no longer exists.");
                }
                // The source gets the connection's `open` method rather than an open connection,
                // so no SQL connection is opened by this line itself.
                return new SqlImportSource(sql::open, spec.getSqlQuery());
            }
            case COLLECTION: {
                SourceSpec from = spec.getSourceCollection();
                MongoServerConnection source = Connections.open(from.getConnectionId());
                // Skip and limit come straight from the `SourceSpec`, where both default to 0.
                return CollectionImportSource.find(source.getDatabase(from.getDatabase()).getCollection(from.getCollection()),
                        json(from.getFilter()), json(from.getProjection()), json(from.getSort()), from.getSkip(), from.getLimit());
            }
            default:
                throw new IllegalStateException(spec.getKind() + " imports run mongorestore");
        }
    }

    /** Reads the source into the target collection and tells the listener how it went. */
    public OperationResult run(OperationListener listener) throws Exception {
        MongoServerConnection target = Connections.open(spec.getTargetConnectionId());
        String database = spec.getTargetDatabase();
        String collection = spec.getTargetCollection();
        // Masking is checked before the kind: a masked JSON import reads through `source()` and
        // `FileImportSource`, not through the file path.
        if (spec.getMasking() != null) {
            job = TaskFactory.createMasked(source(), ConnectionFactory.wrap(target.getSettings()), database, collection, spec.getIdPolicy(),
                    MaskingMethod.fromMap(spec.getMasking()));
        } else if (spec.getKind() == ImportSpec.Kind.JSON) {
            // An unmasked JSON import hands the path to the job and never calls `source()`.
            job = TaskFactory.createFromFile(spec.getSourcePath(), target, database, collection, spec.getIdPolicy());
        } else {
            // For a BSON kind, `source()` throws here (and likewise in the masked branch), so BSON
            // imports must be routed elsewhere before `run()`.
            job = TaskFactory.createFromExport(source(), target, database, collection, spec.getIdPolicy());
        }
        return job.run(listener);
    }
}
