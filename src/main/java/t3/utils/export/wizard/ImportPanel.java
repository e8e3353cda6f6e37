package t3.utils.export.wizard;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;

import app.mongo.tools.OptionName;
import app.utils.BackgroundTask;
import app.utils.PathOption;
import app.utils.connman.ConnectionSettings;
import t3.model.DataItem;
import t3.model.ImportItem;
import t3.tasks.ui.NameSelector;
import t3.utils.export.CsvImportSource;
import t3.utils.export.ExportIdPolicy;
import t3.utils.export.FileImportInput;
import t3.utils.export.FileImportSource;
import t3.utils.export.formatoptions.ArchiveOptions;
import t3.utils.export.formatoptions.CsvOptions;
import t3.utils.export.formatoptions.DelimiterOption;
import t3.utils.export.run.ImportRunner;
import t3.utils.export.run.ImportSpec;
import t3.utils.export.run.MongorestoreImport;
import t3.utils.export.run.SourceSpec;
import t3.utils.export.model.BsonArchiveSource;
import t3.utils.export.model.CsvExportSource;
import t3.utils.export.model.ExportSource;
import t3.utils.export.model.ExportTarget;
import t3.utils.export.model.JsonExportSource;
import t3.utils.export.task.operation.OperationListener;
import t3.utils.export.task.operation.OperationResult;
import t3.utils.swt.tabs.ConnectionInfo2;
import t3.utils.swt.tabs.TabItem;

/**
 * An import tab: what is read (a JSON or CSV file, a SQL query, another collection, a mongodump
 * folder or archive) and the collection it goes into.
 */
public class ImportPanel extends TransferEditor {

    private final ImportSpec.Kind kind;
    private Text sourceText;
    private ConnectionCombo sqlConnection;
    private ConnectionCombo sourceConnection;
    private Text sourceDatabaseText;
    private Text sourceCollectionText;
    private Text filterText;
    private Combo delimiterCombo;
    private Button headerButton;
    private Button dottedButton;
    private Combo emptyCombo;
    private ConnectionCombo targetConnection;
    private Text databaseText;
    private Text collectionText;
    private Combo idPolicyCombo;
    private Button dropButton;
    private Button gzipButton;
    private Text nsIncludeText;

    protected ImportPanel(ConnectionInfo2 info, TabItem tab, ImportSpec.Kind kind) {
        super(info, tab, ImportItem.typeOf(kind));
        this.kind = kind;
        build(null);
    }

    /** A new import into a database and collection of a connection (any of them may be null). */
    public void target(UUID connectionId, String database, String collection) {
        targetConnection.select(connectionId);
        databaseText.setText(database == null ? "" : database);
        collectionText.setText(collection == null ? "" : collection);
    }

    /** The file or dump folder to import. */
    protected void source(String path) {
        sourceText.setText(path);
    }

    protected static UUID idOf(ConnectionSettings connection) {
        return connection == null ? null : connection.getId();
    }

    @Override
    protected void createForm(Composite form) {
        form.setLayout(new GridLayout(1, false));
        Group source = new Group(form, SWT.NONE);
        source.setText("Source");
        source.setLayout(new GridLayout(4, false));
        source.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        switch (kind) {
            case JSON, CSV, BSON_FOLDER, BSON_ARCHIVE -> {
                label(source, kind == ImportSpec.Kind.BSON_FOLDER ? "Dump folder:" : "File:");
                sourceText = text(source, 2);
                browse(source, sourceText, kind == ImportSpec.Kind.BSON_FOLDER, false,
                        kind == ImportSpec.Kind.CSV ? new String[] { "*.csv", "*" } : kind == ImportSpec.Kind.JSON ? new String[] { "*.json", "*" } : new String[0]);
            }
            case SQL -> {
                label(source, "SQL connection:");
                sqlConnection = new ConnectionCombo(source, true);
                sqlConnection.getControl().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
                label(source, "Query:");
                sourceText = new Text(source, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL);
                GridData query = new GridData(SWT.FILL, SWT.FILL, true, false, 3, 1);
                query.heightHint = 80;
                sourceText.setLayoutData(query);
            }
            case COLLECTION -> {
                label(source, "Connection:");
                sourceConnection = new ConnectionCombo(source, false);
                sourceConnection.getControl().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
                label(source, "Database:");
                sourceDatabaseText = text(source, 1);
                label(source, "Collection:");
                sourceCollectionText = text(source, 1);
                label(source, "Query:");
                filterText = text(source, 3);
                filterText.setMessage("{ } (all documents)");
            }
        }
        if (kind == ImportSpec.Kind.CSV) {
            label(source, "Delimiter:");
            delimiterCombo = new Combo(source, SWT.READ_ONLY);
            delimiterCombo.setItems(Arrays.stream(DelimiterOption.values()).map(Enum::name).toArray(String[]::new));
            delimiterCombo.select(0);
            headerButton = new Button(source, SWT.CHECK);
            headerButton.setText("First line holds the field names");
            headerButton.setSelection(true);
            dottedButton = new Button(source, SWT.CHECK);
            dottedButton.setText("Keep dotted names (no embedded documents)");
            label(source, "Empty fields:");
            emptyCombo = new Combo(source, SWT.READ_ONLY);
            emptyCombo.setItems(Arrays.stream(CsvOptions.EmptyFieldImportStrategy.values()).map(Enum::name).toArray(String[]::new));
            emptyCombo.select(0);
        }
        if (kind == ImportSpec.Kind.BSON_FOLDER || kind == ImportSpec.Kind.BSON_ARCHIVE) {
            gzipButton = new Button(source, SWT.CHECK);
            gzipButton.setText("The dump is gzip compressed");
            label(source, "Restore only:");
            nsIncludeText = text(source, 2);
            nsIncludeText.setMessage("e.g. shop.* (needed to restore an archive into another database)");
        }

        Group target = new Group(form, SWT.NONE);
        target.setText("Target");
        target.setLayout(new GridLayout(4, false));
        target.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        label(target, "Connection:");
        targetConnection = new ConnectionCombo(target, false);
        targetConnection.getControl().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
        label(target, "Database:");
        databaseText = text(target, 1);
        label(target, "Collection:");
        collectionText = text(target, 1);
        if (kind == ImportSpec.Kind.BSON_FOLDER || kind == ImportSpec.Kind.BSON_ARCHIVE) {
            databaseText.setMessage("the dump's own");
            collectionText.setMessage("the dump's own");
            dropButton = new Button(target, SWT.CHECK);
            dropButton.setText("Drop each collection before restoring it");
        } else {
            label(target, "Existing _id:");
            idPolicyCombo = new Combo(target, SWT.READ_ONLY);
            idPolicyCombo.setItems(Arrays.stream(ExportIdPolicy.values()).map(Enum::name).toArray(String[]::new));
            idPolicyCombo.select(0);
        }
    }

    private boolean bson() {
        return kind == ImportSpec.Kind.BSON_FOLDER || kind == ImportSpec.Kind.BSON_ARCHIVE;
    }

    @Override
    protected List<String> validateForRun() {
        List<String> errors = new ArrayList<>();
        if (sourceText != null && sourceText.getText().isBlank()) {
            errors.add(kind == ImportSpec.Kind.SQL ? "Enter the SQL query." : "Choose what to import.");
        }
        if (kind == ImportSpec.Kind.SQL && sqlConnection.getSelectedId() == null) {
            errors.add("Choose the SQL connection.");
        }
        if (kind == ImportSpec.Kind.COLLECTION
                && (sourceConnection.getSelectedId() == null || sourceDatabaseText.getText().isBlank() || sourceCollectionText.getText().isBlank())) {
            errors.add("Choose the source connection, database and collection.");
        }
        if (targetConnection.getSelectedId() == null) {
            errors.add("Choose the target connection.");
        }
        if (!bson() && (databaseText.getText().isBlank() || collectionText.getText().isBlank())) {
            errors.add("Enter the target database and collection.");
        }
        return errors;
    }

    /** The import as configured in the form. */
    public ImportSpec toSpec() {
        ImportSpec spec = new ImportSpec().setKind(kind)
                .setTarget(targetConnection.getSelectedId(), databaseText.getText().trim(), collectionText.getText().trim());
        switch (kind) {
            case SQL -> spec.setSql(sqlConnection.getSelectedId(), sourceText.getText().trim());
            case COLLECTION -> spec.setSourceCollection(SourceSpec.collection(sourceConnection.getSelectedId(),
                    sourceDatabaseText.getText().trim(), sourceCollectionText.getText().trim()).setFilter(filterText.getText()));
            default -> spec.setSourcePath(sourceText.getText().trim());
        }
        if (kind == ImportSpec.Kind.CSV) {
            CsvOptions csv = spec.getCsvOptions();
            csv.delimiter = DelimiterOption.values()[delimiterCombo.getSelectionIndex()].getDelimiter();
            csv.noHeaderRow = !headerButton.getSelection();
            csv.keepDottedNames = dottedButton.getSelection();
            csv.emptyFieldStrategy = CsvOptions.EmptyFieldImportStrategy.values()[emptyCombo.getSelectionIndex()];
        }
        if (bson()) {
            spec.setDrop(dropButton.getSelection()).setGzip(gzipButton.getSelection()).setNsInclude(nsIncludeText.getText().trim());
        } else {
            spec.setIdPolicy(ExportIdPolicy.values()[idPolicyCombo.getSelectionIndex()]);
        }
        return spec;
    }

    @Override
    protected DataItem toItem(String name) {
        return ImportItem.of(name, toSpec());
    }

    /** JSON, CSV and BSON archive imports can be saved as tasks on a remote server. */
    @Override
    protected NameSelector remoteStore() {
        return switch (kind) {
            case JSON, CSV, BSON_ARCHIVE -> ArchiveSaveControl.create(this, controller, this::importSource);
            case SQL -> ArchiveSaveControl.unsupported("SQL");
            case COLLECTION -> ArchiveSaveControl.unsupported("Collection");
            case BSON_FOLDER -> ArchiveSaveControl.unsupported("BSON folder");
        };
    }

    /** The import as configured in the form, as the remote save reads it. */
    private ExportSource importSource() {
        ImportSpec spec = toSpec();
        ExportTarget target = new ExportTarget(spec.getTargetConnectionId(), spec.getTargetDatabase(),
                spec.getTargetCollection(), spec.getIdPolicy(), null);
        Path path = spec.getSourcePath() == null || spec.getSourcePath().isBlank() ? null : Path.of(spec.getSourcePath());
        if (kind == ImportSpec.Kind.CSV) {
            return new CsvExportSource(path == null ? null : new CsvImportSource(path, spec.getCsvOptions()),
                    spec.getCsvOptions(), target);
        }
        if (kind == ImportSpec.Kind.BSON_ARCHIVE) {
            List<PathOption> options = new ArrayList<>();
            options.add(new PathOption(OptionName.ARCHIVE.getFlag(), spec.getSourcePath()));
            addOption(options, OptionName.NS_INCLUDE, spec.getNsInclude());
            addOption(options, OptionName.DB, spec.getTargetDatabase());
            addOption(options, OptionName.COLLECTION, spec.getTargetCollection());
            if (spec.isDrop()) {
                options.add(new PathOption(OptionName.DROP.getFlag(), null));
            }
            if (spec.isGzip()) {
                options.add(new PathOption(OptionName.GZIP.getFlag(), null));
            }
            return new BsonArchiveSource(path == null ? null : FileImportInput.fromPath(path), new ArchiveOptions(options),
                    target);
        }
        return new JsonExportSource(path == null ? null : new FileImportSource(path.toString()), target);
    }

    private static void addOption(List<PathOption> options, OptionName name, String value) {
        if (value != null && !value.isBlank()) {
            options.add(new PathOption(name.getFlag(), value));
        }
    }

    @Override
    public void loadItem(DataItem item) {
        ImportSpec spec = ((ImportItem) item).getSpec();
        target(spec.getTargetConnectionId(), spec.getTargetDatabase(), spec.getTargetCollection());
        switch (kind) {
            case SQL -> {
                sqlConnection.select(spec.getSqlConnectionId());
                sourceText.setText(spec.getSqlQuery() == null ? "" : spec.getSqlQuery());
            }
            case COLLECTION -> {
                SourceSpec from = spec.getSourceCollection();
                if (from != null) {
                    sourceConnection.select(from.getConnectionId());
                    sourceDatabaseText.setText(from.getDatabase() == null ? "" : from.getDatabase());
                    sourceCollectionText.setText(from.getCollection() == null ? "" : from.getCollection());
                    filterText.setText(from.getFilter());
                }
            }
            default -> sourceText.setText(spec.getSourcePath() == null ? "" : spec.getSourcePath());
        }
        if (kind == ImportSpec.Kind.CSV) {
            headerButton.setSelection(!spec.getCsvOptions().noHeaderRow);
            dottedButton.setSelection(spec.getCsvOptions().keepDottedNames);
        }
        if (bson()) {
            dropButton.setSelection(spec.isDrop());
            gzipButton.setSelection(spec.isGzip());
            nsIncludeText.setText(spec.getNsInclude() == null ? "" : spec.getNsInclude());
        } else {
            idPolicyCombo.select(spec.getIdPolicy().ordinal());
        }
        loaded(item);
    }

    @Override
    protected Running start(OperationListener listener) {
        ImportSpec spec = toSpec();
        List<String> failures = new ArrayList<>();
        long[] documents = new long[1];
        OperationListener counting = new OperationListener() {
            @Override
            public void onSuccess(OperationResult result) {
                documents[0] += result.getTotalCount();
                listener.onSuccess(result);
            }

            @Override
            public void onCancelled(OperationResult result) {
                failures.add("Stopped after " + result.getTotalCount() + " document(s).");
            }

            @Override
            public void onFailed(OperationResult result, Throwable ex) {
                failures.add(ex.getMessage());
            }

            @Override
            public void onMessage(String message) {
                listener.onMessage(message);
            }

            @Override
            public void onProgress(long done, long total) {
                listener.onProgress(done, total);
            }
        };
        if (bson()) {
            MongorestoreImport restore = new MongorestoreImport(spec);
            new BackgroundTask(() -> {
                try {
                    restore.run(counting);
                } catch (Exception e) {
                    failures.add(e.getMessage());
                }
                finished(failures, documents[0]);
            }, "import").start();
            return restore::cancel;
        }
        ImportRunner runner = new ImportRunner(spec);
        new BackgroundTask(() -> {
            try {
                runner.run(counting);
            } catch (Exception e) {
                failures.add(e.getMessage());
            }
            finished(failures, documents[0]);
        }, "import").start();
        return runner::cancel;
    }
}
