/*
 * Builds and runs one kind of import in a tab. The kind fixed at construction decides which source
 * controls createForm adds: a file path, a SQL connection and query, a source collection with a
 * filter, or a dump with restore options. It also decides whether the target offers an _id policy
 * with masking or a drop option. toSpec reads the form into an ImportSpec, which saving, remote
 * storage and start all work from, and loadItem writes a saved spec back into the controls. start
 * runs the spec in the background, through MongorestoreImport for the two BSON kinds and through
 * ImportRunner otherwise.
 */
package t3.utils.export.wizard;

import java.io.File;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Callable;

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
import eldanex.gui.datamasking.datamaskinggui.datamaskingtab.MaskingMethod;
import t3.model.DataItem;
import t3.model.ImportItem;
import t3.tasks.ui.NameSelector;
import t3.utils.export.CsvImportSource;
import t3.utils.export.ExportIdPolicy;
import t3.utils.export.ValidationLabel;
import t3.utils.export.FileImportInput;
import t3.utils.export.FileImportSource;
import t3.utils.export.formatoptions.ArchiveOptions;
import t3.utils.export.formatoptions.CsvOptions;
import t3.utils.export.formatoptions.DelimiterOption;
import t3.utils.export.run.ImportRunner;
import t3.utils.export.run.ImportSpec;
import t3.utils.export.run.MongorestoreImport;
import t3.utils.export.run.SourceSpec;
import t3.utils.export.task.CompositeListener;
import t3.utils.export.task.ImportStatistic;
import t3.utils.export.task.JsonValidationTask;
import t3.utils.export.task.OperationReportListener;
import t3.utils.export.task.OperationType;
import t3.utils.export.task.SizeFormatter;
import t3.utils.export.task.ValidationCallback;
import t3.utils.export.model.BsonArchiveSource;
import t3.utils.export.model.CsvExportSource;
import t3.utils.export.model.ExportSource;
import t3.utils.export.model.ExportTarget;
import t3.utils.export.model.JsonExportSource;
import t3.utils.export.task.operation.OperationListener;
import t3.utils.export.task.operation.OperationResult;
import t3.utils.export.task.operation.ResultHandler;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.tabs.DTabFolder;
import t3.utils.swt.tabs.TabItem;

/**
 * An import tab: what is read (a JSON or CSV file, a SQL query, another collection, a mongodump
 * folder or archive) and the collection it goes into.
 */
public class ImportPanel extends TransferEditor {

    /**
     * Many controls exist only for some kinds and stay null otherwise, so every use repeats the
     * kind check that created them.
     */
    private final ImportSpec.Kind kind;
    private Text sourceText;
    protected ConnectionCombo sqlConnection;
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
    /**
     * Created only for non-BSON kinds; toSpec and loadItem reach it only on that path.
     */
    TargetPage targetPage;
    /**
     * Created only for BSON_FOLDER and null for every other kind, hence the null checks.
     */
    DumpTree dumpTree;
    private final ConnectionWizard connectionWizard = new ConnectionWizard(this);
    private ValidationLabel jsonCheck;
    /**
     * The JSON check in progress. It is replaced on the UI thread and compared against in the
     * check's callbacks, so a check that has been superseded cannot write to the labels.
     */
    private volatile JsonValidationTask validation;

    protected ImportPanel(DTabFolder info, TabItem tab, ImportSpec.Kind kind) {
        super(info, tab, ImportItem.typeOf(kind));
        this.kind = kind;
        build(null);
    }

    /** A new import into a database and collection of a connection (any of them may be null). */
    public void target(UUID connectionId, String database, String collection) {
        // Null database or collection clears the field; the connection id is passed to the combo
        // as given.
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
            // The file kinds share a path field with a browse button. Only BSON_FOLDER browses for
            // a folder, and archives get no file-name patterns.
            case JSON, CSV, BSON_FOLDER, BSON_ARCHIVE -> {
                label(source, kind == ImportSpec.Kind.BSON_FOLDER ? "Dump folder:" : "File:");
                sourceText = text(source, 2);
                browse(source, sourceText, kind == ImportSpec.Kind.BSON_FOLDER, false,
                        kind == ImportSpec.Kind.CSV ? new String[] { "*.csv", "*" } : kind == ImportSpec.Kind.JSON ? new String[] { "*.json", "*" } : new String[0]);
                if (kind == ImportSpec.Kind.JSON) {
                    jsonCheck = new ValidationLabel(source, SWT.NONE);
                    ((GridData) jsonCheck.getLayoutData()).horizontalSpan = 4;
                    // Every edit of the path restarts the JSON check.
                    sourceText.addModifyListener(e -> checkJson());
                }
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
            // The entries follow enum order, so toSpec maps a selection index back through
            // values() and loadItem selects by ordinal.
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
        if (kind == ImportSpec.Kind.BSON_FOLDER) {
            label(source, "Contents:").setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
            // The tree's change callback marks the tab as dirty.
            dumpTree = new DumpTree(source, node -> markDirty());
            GridData tree = new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1);
            tree.heightHint = 140;
            dumpTree.getControl().setLayoutData(tree);
            // Each edit reloads the tree from the typed folder. A blank or malformed path loads
            // null instead of letting Path.of throw.
            sourceText.addModifyListener(e -> {
                Path folder;
                try {
                    folder = sourceText.getText().isBlank() ? null : Path.of(sourceText.getText().trim());
                } catch (InvalidPathException ex) {
                    folder = null;
                }
                dumpTree.load(folder);
            });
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
        // For dumps, the target database and collection are optional overrides, so they only show
        // hints, and no _id policy or masking is offered.
        if (kind == ImportSpec.Kind.BSON_FOLDER || kind == ImportSpec.Kind.BSON_ARCHIVE) {
            databaseText.setMessage("the dump's own");
            collectionText.setMessage("the dump's own");
            dropButton = new Button(target, SWT.CHECK);
            dropButton.setText("Drop each collection before restoring it");
        } else {
            label(target, "Existing _id:");
            idPolicyCombo = new Combo(target, SWT.READ_ONLY);
            idPolicyCombo.setItems(Arrays.stream(ExportIdPolicy.values()).map(ExportIdPolicy::toLongDescription).toArray(String[]::new));
            idPolicyCombo.select(0);
            targetPage = new TargetPage(this, target);
            // Keeps TargetPage's collection name in step with the field: null when blank, trimmed
            // otherwise.
            collectionText.addModifyListener(e -> targetPage.collectionName = collectionText.getText().isBlank() ? null
                    : collectionText.getText().trim());
        }
    }

    /**
     * Checks the chosen JSON file in the background: the status line tells how many documents it
     * holds, or the line under it why it could not be read as JSON documents.
     */
    private void checkJson() {
        // The previous check is cancelled before a new one starts; its late callbacks are also
        // dropped by the validation == task test below.
        JsonValidationTask previous = validation;
        if (previous != null) {
            previous.cancel();
        }
        String path = sourceText.getText().trim();
        jsonCheck.clear();
        // A blank path or one that is not a file starts no check and clears the current task, so
        // late results of the old check are ignored.
        if (path.isEmpty() || !new File(path).isFile()) {
            validation = null;
            return;
        }
        JsonValidationTask task = new JsonValidationTask(path);
        validation = task;
        task.setCallback(new ValidationCallback() {
            @Override
            public void onResult(ImportStatistic statistic) {
                SwtUtils.asyncExec(() -> {
                    // Runs on the UI thread. The result shows only if this task is still the
                    // current one and the panel is not disposed; a result that arrives after the
                    // path changed again is discarded.
                    if (validation == task && !isDisposed()) {
                        setStatus(new File(path).getName() + ": " + statistic.documentCount + " document(s)");
                    }
                });
            }

            @Override
            public void onCancelled() {
            }

            @Override
            public void onError(Throwable error) {
                SwtUtils.asyncExec(() -> {
                    if (validation == task && !isDisposed()) {
                        jsonCheck.show(error.getMessage());
                    }
                });
            }
        });
        new BackgroundTask(task, "JSON validation").start();
    }

    private boolean bson() {
        return kind == ImportSpec.Kind.BSON_FOLDER || kind == ImportSpec.Kind.BSON_ARCHIVE;
    }

    @Override
    protected List<String> validateForRun() {
        List<String> errors = new ArrayList<>();
        // sourceText is null only for COLLECTION, which has its own rule below.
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
        // BSON restores ask the connection wizard about the target connection and end its message
        // with a period; other kinds just need a selected target.
        if (bson()) {
            connectionWizard.setConnection(targetConnection.getSelectedId());
            String target = connectionWizard.getValidationError();
            if (target != null) {
                errors.add(target + ".");
            }
        } else if (targetConnection.getSelectedId() == null) {
            errors.add("Choose the target connection.");
        }
        // Dumps can take the database and collection from the dump itself, so only the other kinds
        // require them.
        if (!bson() && (databaseText.getText().isBlank() || collectionText.getText().isBlank())) {
            errors.add("Enter the target database and collection.");
        }
        return errors;
    }

    /** The import as configured in the form. */
    public ImportSpec toSpec() {
        // The target is always set, as possibly empty trimmed strings.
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
            // Indexes map to enum values because the combos were filled in enum order.
            csv.delimiter = DelimiterOption.values()[delimiterCombo.getSelectionIndex()].getDelimiter();
            csv.noHeaderRow = !headerButton.getSelection();
            csv.keepDottedNames = dottedButton.getSelection();
            csv.emptyFieldStrategy = CsvOptions.EmptyFieldImportStrategy.values()[emptyCombo.getSelectionIndex()];
        }
        if (bson()) {
            // Read only for BSON kinds, where the drop, gzip and ns-include controls exist.
            spec.setDrop(dropButton.getSelection()).setGzip(gzipButton.getSelection()).setNsInclude(nsIncludeText.getText().trim());
            if (dumpTree != null) {
                spec.setRenames(dumpTree.getRenames());
            }
        } else {
            spec.setIdPolicy(ExportIdPolicy.values()[idPolicyCombo.getSelectionIndex()]);
            MaskingMethod masking = targetPage.getMaskingUnit().getMapping();
            // Masking is kept only when the mapping has at least one rule. Otherwise it is null,
            // which loadItem turns into a cleared mapping.
            spec.setMasking(masking != null && masking.getRuleCount() > 0 ? masking.toMap() : null);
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
        // The switch names every kind; only JSON, CSV and BSON_ARCHIVE get a working remote save,
        // which builds its source through importSource.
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
        // A blank source path becomes null, and the source below is then built without file input.
        Path path = spec.getSourcePath() == null || spec.getSourcePath().isBlank() ? null : Path.of(spec.getSourcePath());
        if (kind == ImportSpec.Kind.CSV) {
            return new CsvExportSource(path == null ? null : new CsvImportSource(path, spec.getCsvOptions()),
                    spec.getCsvOptions(), target);
        }
        if (kind == ImportSpec.Kind.BSON_ARCHIVE) {
            // The archive path is always added. The ns-include, database and collection are added
            // only when non-blank, and drop and gzip are added as flags without values when set.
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
        // JSON, the remaining kind that reaches here, becomes a file source for the target.
        return new JsonExportSource(path == null ? null : new FileImportSource(path.toString()), target);
    }

    private static void addOption(List<PathOption> options, OptionName name, String value) {
        if (value != null && !value.isBlank()) {
            options.add(new PathOption(name.getFlag(), value));
        }
    }

    @Override
    public void loadItem(DataItem item) {
        // The cast requires a saved ImportItem.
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
            // Delimiters are matched by value; with no match the combo keeps its current
            // selection.
            for (DelimiterOption option : DelimiterOption.values()) {
                if (Objects.equals(option.getDelimiter(), spec.getCsvOptions().delimiter)) {
                    delimiterCombo.select(option.ordinal());
                }
            }
            emptyCombo.select(spec.getCsvOptions().emptyFieldStrategy.ordinal());
        }
        if (bson()) {
            dropButton.setSelection(spec.isDrop());
            gzipButton.setSelection(spec.isGzip());
            nsIncludeText.setText(spec.getNsInclude() == null ? "" : spec.getNsInclude());
            if (dumpTree != null) {
                dumpTree.applyRenames(spec.getRenames());
            }
        } else {
            idPolicyCombo.select(spec.getIdPolicy().ordinal());
            if (spec.getMasking() != null) {
                targetPage.getMaskingUnit().setMapping(MaskingMethod.fromMap(spec.getMasking()));
            } else {
                targetPage.getMaskingUnit().clearMapping();
            }
        }
        // Called last, after every control holds the spec.
        loaded(item);
    }

    @Override
    protected Running start(OperationListener listener) {
        ImportSpec spec = toSpec();
        // The report of the run goes to this tab; the tab's own listener shows the progress.
        OperationListener report = new CompositeListener(new OperationReportListener(new SizeFormatter(), this, newRequest(),
                OperationType.IMPORT, true, ""), List.of((ResultHandler) this::ended)) {
            // Only progress is forwarded to the tab's listener; other events go to the composite's
            // own listeners.
            @Override
            public void onProgress(long done, long total) {
                listener.onProgress(done, total);
            }
        };
        // For either runner, the returned Running cancels that runner.
        if (bson()) {
            MongorestoreImport restore = new MongorestoreImport(spec);
            run(() -> restore.run(report), report);
            return restore::cancel;
        }
        ImportRunner runner = new ImportRunner(spec);
        run(() -> runner.run(report), report);
        return runner::cancel;
    }

    /** Runs the import in the background; a failure to start it is reported like a failed run. */
    private static void run(Callable<OperationResult> importer, OperationListener report) {
        // Any exception from call is reported through onFailed with an all-zero result, so a run
        // that fails to start reaches the report like a failed run.
        new BackgroundTask(() -> {
            try {
                importer.call();
            } catch (Exception e) {
                report.onFailed(new OperationResult(0, 0, 0, null), e);
            }
        }, "import").start();
    }
}
