/*
 * Turns an ExportSpec into units and writes each unit in the chosen format. Each unit is one
 * collection, or one given set of documents. A server source expands to the collections of every
 * database except admin, local and config, and a database source expands to its collections. The
 * run then handles one unit at a time in one of three ways: it copies the unit into a collection
 * through a TaskFactory job, writes an Excel file through ExcelSink, or writes JSON, CSV or SQL
 * text to a file or to the clipboard. The job that is running is kept in current, so that cancel,
 * which may come from another thread, can stop it. The cancelled flag stops the loop before the
 * next unit starts.
 */
package t3.utils.export.run;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.bson.Document;
import org.bson.conversions.Bson;

import com.mongodb.client.MongoCollection;

import app.utils.connman.MongoServerConnection;
import eldanex.gui.datamasking.datamaskinggui.datamaskingtab.MaskingMethod;
import t3.utils.connman.wrapper.ConnectionFactory;
import t3.utils.export.CollectionImportSource;
import t3.utils.export.ContainerTarget;
import t3.utils.export.ExportFormat;
import t3.utils.export.ImportSource;
import t3.utils.export.fields.ExportField;
import t3.utils.export.formatoptions.CsvOptions;
import t3.utils.export.formatoptions.ExcelOptions;
import t3.utils.export.task.TaskFactory;
import t3.utils.export.task.operation.OperationJob;
import t3.utils.export.task.operation.OperationListener;
import t3.utils.export.task.operation.OperationResult;
import t3.utils.export.task.reader.DocumentReader;
import t3.utils.export.task.sink.ExcelSink;
import t3.utils.export.task.sink.GuardedSink;
import t3.utils.export.task.sink.Sink;
import t3.utils.transfer.task.sink.source.ClipboardDataSource;
import t3.utils.transfer.task.sink.source.TextOutput;
import t3.utils.transfer.task.sink.source.FileDataSource;
import t3.utils.transfer.task.sink.target.CsvOutputTarget;
import t3.utils.transfer.task.sink.target.JsonOutputTarget;
import t3.utils.transfer.task.sink.target.OutputTarget;
import t3.utils.transfer.task.sink.target.SqlOutputTarget;

/**
 * Runs an export: each source becomes one or more units (a collection's documents), and each unit
 * is written in the chosen format to a file, the clipboard or another collection. BSON exports run
 * mongodump ({@link MongodumpExport}).
 */
public class ExportRunner {

    /** How one unit of the export went. */
    public record UnitResult(String name, String output, OperationResult result, Throwable error) {
        /**
         * The error is set when setting up the unit threw an exception, or when the job reported
         * onFailed.
         */
        public boolean failed() {
            return error != null;
        }
    }

    private final ExportSpec spec;
    private final AtomicBoolean cancelled = new AtomicBoolean();
    /**
     * Volatile so that a cancel call on another thread sees the job the run thread set most
     * recently.
     */
    private volatile OperationJob current;
    /**
     * Null means the text goes to the system clipboard through ClipboardUtil.
     */
    private Consumer<String> clipboard;

    public ExportRunner(ExportSpec spec) {
        this.spec = spec;
    }

    /** Where clipboard output goes instead of the system clipboard (e.g. a test). */
    public ExportRunner withClipboard(Consumer<String> clipboard) {
        this.clipboard = clipboard;
        return this;
    }

    /**
     * The flag is set first, so even if no job has started yet, the loop stops before its next
     * unit.
     */
    public void cancel() {
        cancelled.set(true);
        OperationJob job = current;
        if (job != null) {
            job.cancel();
        }
    }

    public boolean isCancelled() {
        return cancelled.get();
    }

    /**
     * For DOCUMENTS sources, connection and database are null and only the source's own documents
     * are read.
     */
    private record Unit(SourceSpec source, MongoServerConnection connection, String database, String collection) {
        String name() {
            // A collection unit is named database.collection, for example "shop.orders"; this name
            // also becomes the file name when there are several units.
            return source.getKind() == SourceSpec.Kind.DOCUMENTS ? source.describe() : database + "." + collection;
        }
    }

    /**
     * A null or blank text gives null, which the find call takes as no filter, projection or sort.
     */
    private static Bson json(String text) {
        return text == null || text.isBlank() ? null : Document.parse(text);
    }

    /**
     * Opens, or reuses, the connection of every source that is not DOCUMENTS, so a connection that
     * is missing or slow fails here before any unit is written.
     */
    private List<Unit> units() throws Exception {
        List<Unit> units = new ArrayList<>();
        for (SourceSpec source : spec.getSources()) {
            if (source.getKind() == SourceSpec.Kind.DOCUMENTS) {
                units.add(new Unit(source, null, null, source.getCollection()));
                continue;
            }
            MongoServerConnection connection = Connections.open(source.getConnectionId());
            switch (source.getKind()) {
                case SERVER -> {
                    for (String db : connection.listDatabaseNames()) {
                        if (!List.of("admin", "local", "config").contains(db)) {
                            addCollections(units, source, connection, db);
                        }
                    }
                }
                case DATABASE -> addCollections(units, source, connection, source.getDatabase());
                default -> units.add(new Unit(source, connection, source.getDatabase(), source.getCollection()));
            }
        }
        return units;
    }

    private static void addCollections(List<Unit> units, SourceSpec source, MongoServerConnection connection, String db) {
        // Collections whose names start with "system." are skipped, and the rest are added in
        // alphabetical order.
        List<String> names = connection.getDatabase(db).listCollectionNames().into(new ArrayList<>());
        names.stream().filter(n -> !n.startsWith("system.")).sorted()
                .forEach(n -> units.add(new Unit(source, connection, db, n)));
    }

    private static ImportSource documentsOf(Unit unit) {
        SourceSpec s = unit.source();
        if (s.getKind() == SourceSpec.Kind.DOCUMENTS) {
            return CollectionImportSource.of(s.describe(), s.getDocuments());
        }
        MongoCollection<Document> collection = unit.connection().getDatabase(unit.database()).getCollection(unit.collection());
        if (s.getKind() == SourceSpec.Kind.AGGREGATION) {
            // The pipeline text is a JSON array, so it is wrapped as the value of a key in order
            // to parse as a document. For example, [{"$match":{}}] becomes {"p": [{"$match":{}}]}
            // and yields a list of one stage.
            List<Document> pipeline = Document.parse("{\"p\": " + s.getPipeline() + "}").getList("p", Document.class);
            return CollectionImportSource.aggregate(collection, pipeline);
        }
        // Only a COLLECTION source applies its filter, projection, sort, skip and limit. Units
        // that come from SERVER or DATABASE sources read each whole collection, with skip and
        // limit set to 0.
        boolean whole = s.getKind() != SourceSpec.Kind.COLLECTION;
        return CollectionImportSource.find(collection, whole ? null : json(s.getFilter()), whole ? null : json(s.getProjection()),
                whole ? null : json(s.getSort()), whole ? 0 : s.getSkip(), whole ? 0 : s.getLimit());
    }

    /** The top-level field names of the first documents of a unit, in the order found. */
    private static List<ExportField> sampleFields(ImportSource source) throws Exception {
        Set<String> names = new LinkedHashSet<>();
        try (ImportSource.Input input = source.open()) {
            Document d;
            // Reads at most 1000 documents and collects the union of their keys. The LinkedHashSet
            // keeps the order in which keys are first seen, so {a,b} followed by {b,c} gives a, b,
            // c.
            for (int i = 0; i < 1000 && (d = input.next()) != null; i++) {
                names.addAll(d.keySet());
            }
        }
        return names.stream().map(ExportField::new).toList();
    }

    private Path outputFile(Unit unit, int unitCount) {
        ContainerTarget target = spec.getTarget();
        // A file target with a single unit is written to the exact path chosen. Otherwise each
        // unit gets its own file, placed in the folder of the chosen file or in the chosen folder.
        if (ContainerTarget.FILE.equals(target.getType()) && unitCount == 1) {
            return Path.of(target.getPath());
        }
        String base = target.getType().equals(ContainerTarget.FILE) ? Path.of(target.getPath()).getParent().toString() : target.getPath();
        // Characters that file names do not allow are replaced with "_", so "shop.orders" in JSON
        // becomes shop.orders.json and "a/b" becomes a_b.
        return Path.of(base, unit.name().replaceAll("[\\\\/:*?\"<>|]", "_") + "." + spec.getFormat().getExtension());
    }

    private Sink sinkFor(Unit unit, ImportSource source, TextOutput output) throws Exception {
        switch (spec.getFormat()) {
            case JSON:
                return new GuardedSink(new JsonOutputTarget(spec.getJsonMode(), spec.isJsonArray()), output);
            case CSV: {
                CsvOptions options = spec.getCsvOptions();
                // Without chosen columns, a copy gets the sampled fields, so the spec's own
                // CsvOptions stay empty and each unit samples its own columns.
                if (options.fields.isEmpty()) {
                    CsvOptions copy = copyOf(options);
                    copy.fields = sampleFields(source);
                    options = copy;
                }
                return new GuardedSink(new CsvOutputTarget(options), output);
            }
            case SQL: {
                // SQL reuses the CSV column list. A blank table name falls back to the unit's
                // collection name.
                List<ExportField> fields = spec.getCsvOptions().fields.isEmpty() ? sampleFields(source) : spec.getCsvOptions().fields;
                String table = spec.getSqlTable() == null || spec.getSqlTable().isBlank() ? unit.collection() : spec.getSqlTable();
                OutputTarget sql = new SqlOutputTarget(table, fields, spec.isSqlCreateTable());
                return new GuardedSink(sql, output);
            }
            default:
                throw new IllegalStateException("No text output for " + spec.getFormat());
        }
    }

    /**
     * Copies every option together with a new fields list, so a later assignment on the copy
     * leaves the original untouched.
     */
    private static CsvOptions copyOf(CsvOptions o) {
        CsvOptions c = new CsvOptions();
        c.delimiter = o.delimiter;
        c.encapsulator = o.encapsulator;
        c.includeHeaders = o.includeHeaders;
        c.unixRecordSeparator = o.unixRecordSeparator;
        c.escapeControlChars = o.escapeControlChars;
        c.fields = new ArrayList<>(o.fields);
        return c;
    }

    /** The documents of the export's first unit, which a preview samples. */
    public ImportSource previewSource() throws Exception {
        List<Unit> units = units();
        if (units.isEmpty()) {
            throw new IllegalStateException("The export has no source documents.");
        }
        return documentsOf(units.get(0));
    }

    /** Runs all units one after another; a failed unit does not stop the others. */
    public List<UnitResult> run(OperationListener listener) throws Exception {
        // MONGODUMP has no unit path here and is rejected before any connection is opened.
        if (spec.getFormat() == ExportFormat.MONGODUMP) {
            throw new IllegalStateException("BSON exports run mongodump: use MongodumpExport");
        }
        List<Unit> units = units();
        // Decided once, before the loop. The shared ExcelOptions then receives the sampled fields
        // of each unit in turn and is cleared after the loop.
        boolean sampleExcel = spec.getFormat() == ExportFormat.EXCEL && spec.getExcelOptions().getFields().isEmpty();
        List<UnitResult> results = new ArrayList<>();
        StringBuilder clipboardText = new StringBuilder();
        // With a clipboard target, every unit appends to one buffer, and that buffer is copied
        // once after the loop.
        boolean toClipboard = spec.getTarget() != null && spec.getTarget().isClipboard();
        for (Unit unit : units) {
            // Units after a cancel get no UnitResult, so the result list can be shorter than the
            // unit list.
            if (cancelled.get()) {
                break;
            }
            listener.onMessage("Exporting " + unit.name());
            ImportSource source = documentsOf(unit);
            String output;
            Sink sink = null;
            try {
                // The target connection defaults to the source's connection, and the database
                // defaults to the unit's database. When there is more than one unit, each unit
                // always keeps its own collection name, so the copies do not all land in one
                // collection.
                if (spec.getFormat() == ExportFormat.COLLECTION) {
                    MongoServerConnection target = Connections.open(spec.getTargetConnectionId() != null ? spec.getTargetConnectionId()
                            : unit.source().getConnectionId());
                    String db = blank(spec.getTargetDatabase()) ? unit.database() : spec.getTargetDatabase();
                    String coll = blank(spec.getTargetCollection()) || units.size() > 1 ? unit.collection() : spec.getTargetCollection();
                    current = spec.getMasking() != null
                            ? TaskFactory.createMasked(source, ConnectionFactory.wrap(target.getSettings()), db, coll, spec.getIdPolicy(),
                                    MaskingMethod.fromMap(spec.getMasking()))
                            : TaskFactory.createFromExport(source, target, db, coll, spec.getIdPolicy());
                    output = db + "." + coll;
                } else if (spec.getFormat() == ExportFormat.EXCEL) {
                    Path file = outputFile(unit, units.size());
                    ExcelOptions options = spec.getExcelOptions();
                    if (sampleExcel) {
                        options.setFields(sampleFields(source));
                    }
                    sink = new ExcelSink(file, options);
                    output = file.toString();
                } else {
                    TextOutput out;
                    if (toClipboard) {
                        out = new ClipboardDataSource(text -> clipboardText.append(text));
                        output = "Clipboard";
                    } else {
                        Path file = outputFile(unit, units.size());
                        out = new FileDataSource(file);
                        output = file.toString();
                    }
                    sink = sinkFor(unit, source, out);
                }
                // Only the collection path leaves sink null, and that path has already set
                // current.
                if (sink != null) {
                    current = new OperationJob(new DocumentReader(source), sink);
                }
                // A one-element array, because the anonymous listener can only write to an
                // effectively final variable.
                Throwable[] failure = new Throwable[1];
                OperationResult result = current.run(new DelegatingListener(listener) {
                    @Override
                    public void onFailed(OperationResult r, Throwable ex) {
                        failure[0] = ex;
                        super.onFailed(r, ex);
                    }
                });
                results.add(new UnitResult(unit.name(), output, result, failure[0]));
            } catch (Exception e) {
                // A unit that fails during setup is recorded with no output and no result. The
                // listener gets an empty result, and the loop goes on to the next unit.
                results.add(new UnitResult(unit.name(), null, null, e));
                listener.onFailed(new OperationResult(0, 0, 0, null), e);
            }
        }
        if (sampleExcel) {
            spec.getExcelOptions().setFields(new ArrayList<>());
        }
        // Runs even after a cancel, so the units finished so far are still copied.
        if (toClipboard) {
            (clipboard != null ? clipboard : (Consumer<String>) app.utils.ClipboardUtil::copy).accept(clipboardText.toString());
        }
        return results;
    }

    private static boolean blank(String s) {
        return s == null || s.isBlank();
    }

    /** Passes every event on; subclasses look at some of them. */
    static class DelegatingListener implements OperationListener {
        /**
         * Every callback is forwarded unchanged; run overrides only onFailed, to capture the
         * exception.
         */
        private final OperationListener delegate;

        DelegatingListener(OperationListener delegate) {
            this.delegate = delegate;
        }

        @Override
        public void onSuccess(OperationResult result) {
            delegate.onSuccess(result);
        }

        @Override
        public void onCancelled(OperationResult result) {
            delegate.onCancelled(result);
        }

        @Override
        public void onFailed(OperationResult result, Throwable ex) {
            delegate.onFailed(result, ex);
        }

        @Override
        public void onMessage(String message) {
            delegate.onMessage(message);
        }

        @Override
        public void onProgress(long done, long total) {
            delegate.onProgress(done, total);
        }
    }
}
