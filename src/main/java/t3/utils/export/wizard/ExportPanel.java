/*
 * Holds an export's settings in SWT controls plus an ordered list of source specs, and turns them
 * into an ExportSpec on demand through toSpec, which saving, the sample reads, the remote save and
 * the run all use. Sources arrive through setup or loadItem, are shown by refreshSources in list
 * order, and are removed or given filters by table index. The format combo's index is an
 * ExportFormat ordinal, and formatChanged keeps the output controls in line with it. start runs
 * either a mongodump export or an ExportRunner on a background task and hands the failures and the
 * document total to finished.
 */
package t3.utils.export.wizard;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.eclipse.jface.window.Window;
import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

import app.eldanex.gui.AppWindow;
import app.lens.CopyTaskSummary;
import app.lens.ExportAdvisor;
import app.lens.ExportTaskConverter;
import app.lens.ExportTaskValidator;
import app.lens.LensService;
import app.utils.BackgroundTask;
import eldanex.gui.datamasking.datamaskinggui.datamaskingtab.MaskingMethod;
import t3.model.DataItem;
import t3.model.ExportItem;
import t3.tasks.TaskResult;
import t3.tasks.ui.NameSelector;
import t3.tasks.ui.RemoteSaveAction;
import t3.tasks.ui.TaskType;
import t3.utils.data.tasks.events.TaskListener;
import t3.utils.document.DocumentAttribute;
import t3.utils.document.DocumentNode;
import t3.utils.export.ContainerTarget;
import t3.utils.export.DocsView;
import t3.utils.export.ExportFormat;
import t3.utils.export.ExportIdPolicy;
import t3.utils.export.ExportJsonMode;
import t3.utils.export.fields.ExportField;
import t3.utils.export.formatoptions.DelimiterOption;
import t3.utils.export.formatoptions.ExcelOptions;
import t3.utils.export.run.ExportRunner;
import t3.utils.export.run.ExportSpec;
import t3.utils.export.run.MongodumpExport;
import t3.utils.export.run.SourceSpec;
import t3.utils.export.output.OutputSettings;
import t3.utils.export.source.AggregationQueryNode;
import t3.utils.export.source.CollectionRef;
import t3.utils.export.source.DatabaseExportSource;
import t3.utils.export.source.ExportSourceItem;
import t3.utils.export.source.FindQueryNode;
import t3.utils.export.source.SelectedDocumentsSource;
import t3.utils.export.source.ServerExportSource;
import t3.utils.export.target.CollectionTarget;
import t3.utils.export.target.ExportTarget;
import t3.utils.export.units.BaseExportUnit;
import t3.utils.export.units.BsonExportUnit;
import t3.utils.export.units.CollectionTargetExportUnit;
import t3.utils.export.units.CsvExportUnit;
import t3.utils.export.units.ExcelExportUnit;
import t3.utils.export.units.JsonExportUnit;
import t3.utils.export.units.SqlExportUnit;
import t3.utils.export.task.operation.OperationListener;
import t3.utils.export.task.sink.ListSink;
import t3.utils.gui.connection.FieldChooserDialog;
import t3.utils.schema.SchemaMerger;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.tabs.DTabFolder;
import t3.utils.swt.tabs.TabItem;

/**
 * The export tab: the sources (collections, queries, databases, documents), the format and its
 * options, and where the output goes: a folder, a file, the clipboard, or another collection.
 */
public class ExportPanel extends TransferEditor {

    /**
     * Order matters: entry i is row i of sourceTable, and the first entry is the one sample reads
     * use.
     */
    private final List<SourceSpec> sources = new ArrayList<>();
    private Table sourceTable;
    private Text filterText;
    private Combo formatCombo;
    private Button folderButton;
    private Button fileButton;
    private Button clipboardButton;
    private Text pathText;
    private Combo jsonModeCombo;
    private Button jsonArrayButton;
    private Combo delimiterCombo;
    private Button headerButton;
    private Text fieldsText;
    private Combo excelFormatCombo;
    private Text sqlTableText;
    /**
     * Created in createForm; formatChanged, toSpec, units and loadItem reach into its controls
     * directly, so it has to exist before any of them runs.
     */
    CollectionPage collectionPage;
    private Button gzipButton;
    private Button archiveButton;

    public ExportPanel(DTabFolder info, TabItem tab) {
        super(info, tab, TaskType.EXPORT);
        build(null);
    }

    public static ExportPanel create(DTabFolder info, TabItem tab) {
        return new ExportPanel(info, tab);
    }

    /** An export tab showing a saved export task. */
    public static ExportPanel create(DTabFolder info, TabItem tab, ExportItem item) {
        ExportPanel panel = new ExportPanel(info, tab);
        panel.loadItem(item);
        return panel;
    }

    /**
     * Fills the sources (export sources of the connection tree or a query tab, or source specs)
     * and picks the format.
     */
    public void setup(List sources, ExportFormat format) {
        // Objects that toSpec can't convert come back null and are skipped; the others are
        // appended after any sources already present.
        for (Object source : sources) {
            SourceSpec spec = toSpec(source);
            if (spec != null) {
                this.sources.add(spec);
            }
        }
        refreshSources();
        if (format != null) {
            // The combo's items are built from ExportFormat.values() in order, so an ordinal is a
            // combo index; select sends no Selection event, hence the direct formatChanged call.
            formatCombo.select(format.ordinal());
            formatChanged();
        }
    }

    /**
     * A source of the connection tree or of a query tab as a source spec, read through its
     * accessors: connection, database and collection, its node type, and its query string.
     */
    static SourceSpec toSpec(Object source) {
        if (source instanceof SourceSpec spec) {
            return spec;
        }
        try {
            // Each accessor must be public on the object's class for getMethod to find it; one
            // missing accessor or a wrong return type makes the whole object unconvertible.
            UUID connection = (UUID) call(source, "getConnectionId");
            String database = (String) call(source, "getDatabaseName");
            String collection = (String) call(source, "getCollectionName");
            Object nodeType = call(source, "getNodeType");
            Object map = call(source, "toMap");
            // A null node type counts as an empty string, so only the text "SERVER" picks the
            // server kind.
            String type = nodeType == null ? "" : nodeType.toString();
            SourceSpec spec;
            if (type.equals("SERVER")) {
                spec = SourceSpec.server(connection);
            } else if (database != null && collection == null) {
                spec = SourceSpec.database(connection, database);
            } else {
                spec = SourceSpec.collection(connection, database, collection);
                // A query string becomes the filter only when, trimmed, it starts with "{": " { a:
                // 1 }" is used, while a text such as "db.c.find()" is not.
                if (map instanceof Map<?, ?> m && m.get("queryString") instanceof String q && q.trim().startsWith("{")) {
                    spec.setFilter(q);
                }
            }
            return spec;
        } catch (ReflectiveOperationException | ClassCastException e) {
            // Null tells setup to skip this object.
            return null;
        }
    }

    private static Object call(Object target, String method) throws ReflectiveOperationException {
        Method m = target.getClass().getMethod(method);
        return m.invoke(target);
    }

    @Override
    protected void createForm(Composite form) {
        // Four columns: a label, a field two columns wide and a button; the option groups below
        // span all four.
        form.setLayout(new GridLayout(4, false));

        label(form, "Sources:").setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
        sourceTable = new Table(form, SWT.BORDER | SWT.FULL_SELECTION);
        sourceTable.setHeaderVisible(true);
        sourceTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
        new TableColumn(sourceTable, SWT.NONE).setText("Source");
        new TableColumn(sourceTable, SWT.NONE).setText("Query");
        for (TableColumn c : sourceTable.getColumns()) {
            c.setWidth(260);
        }
        Button remove = new Button(form, SWT.PUSH);
        remove.setText("Remove");
        remove.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
        // The Delete key and the Remove button share this action; the table index is valid for
        // sources because refreshSources keeps rows and list in the same order.
        DeletableSourceList sourceList = new DeletableSourceList(sourceTable, () -> {
            int index = sourceTable.getSelectionIndex();
            if (index >= 0) {
                sources.remove(index);
                refreshSources();
                markDirty();
            }
        });
        remove.addListener(SWT.Selection, e -> sourceList.deleteAction.run());
        label(form, "Query:");
        filterText = text(form, 2);
        filterText.setMessage("{ } (filter of the selected collection)");
        Button apply = new Button(form, SWT.PUSH);
        apply.setText("Apply");
        apply.addListener(SWT.Selection, e -> {
            int index = sourceTable.getSelectionIndex();
            if (index >= 0) {
                // Only the selected source's filter changes; the table is rebuilt so its Query
                // column shows the new text.
                sources.get(index).setFilter(filterText.getText());
                refreshSources();
            }
        });
        sourceTable.addListener(SWT.Selection, e -> {
            int index = sourceTable.getSelectionIndex();
            // Copies the selected source's filter into the text, so Apply starts from the current
            // value.
            filterText.setText(index < 0 ? "" : sources.get(index).getFilter());
        });

        label(form, "Format:");
        formatCombo = new Combo(form, SWT.READ_ONLY);
        formatCombo.setItems(Arrays.stream(ExportFormat.values()).map(ExportFormat::getLabel).toArray(String[]::new));
        formatCombo.select(0);
        formatCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
        formatCombo.addListener(SWT.Selection, e -> formatChanged());

        label(form, "Output:");
        Composite output = new Composite(form, SWT.NONE);
        output.setLayout(new GridLayout(3, false));
        output.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
        folderButton = new Button(output, SWT.RADIO);
        folderButton.setText("Folder (one file per collection)");
        folderButton.setSelection(true);
        fileButton = new Button(output, SWT.RADIO);
        fileButton.setText("File");
        clipboardButton = new Button(output, SWT.RADIO);
        clipboardButton.setText("Clipboard");
        label(form, "Path:");
        pathText = text(form, 2);
        Button browse = new Button(form, SWT.PUSH);
        browse.setText("Browse...");
        browse.addListener(SWT.Selection, e -> {
            String chosen;
            // A file output opens a save dialog, folder and clipboard a directory dialog;
            // cancelling returns null and keeps the current path.
            if (fileButton.getSelection()) {
                org.eclipse.swt.widgets.FileDialog dialog = new org.eclipse.swt.widgets.FileDialog(getShell(), SWT.SAVE);
                chosen = dialog.open();
            } else {
                chosen = new org.eclipse.swt.widgets.DirectoryDialog(getShell()).open();
            }
            if (chosen != null) {
                pathText.setText(chosen);
            }
        });

        Group json = group(form, "JSON");
        jsonModeCombo = new Combo(json, SWT.READ_ONLY);
        jsonModeCombo.setItems(Arrays.stream(ExportJsonMode.values()).map(m -> m.userFriendlyString).toArray(String[]::new));
        jsonModeCombo.select(ExportJsonMode.JSON_MONGOEXPORT.ordinal());
        jsonArrayButton = new Button(json, SWT.CHECK);
        jsonArrayButton.setText("Export as a JSON array");
        jsonArrayButton.setSelection(true);

        Group csv = group(form, "CSV, Excel and SQL");
        label(csv, "Delimiter:");
        delimiterCombo = new Combo(csv, SWT.READ_ONLY);
        delimiterCombo.setItems(Arrays.stream(DelimiterOption.values()).map(Enum::name).toArray(String[]::new));
        delimiterCombo.select(0);
        headerButton = new Button(csv, SWT.CHECK);
        headerButton.setText("Include field names as header");
        headerButton.setSelection(true);
        label(csv, "Excel format:");
        excelFormatCombo = new Combo(csv, SWT.READ_ONLY);
        excelFormatCombo.setItems("XLSX", "XLS");
        excelFormatCombo.select(0);
        label(csv, "Fields:");
        fieldsText = new Text(csv, SWT.BORDER);
        fieldsText.setMessage("comma-separated; empty: the fields of the documents");
        fieldsText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        Button chooseFields = new Button(csv, SWT.PUSH);
        chooseFields.setText("Choose...");
        chooseFields.addListener(SWT.Selection, e -> chooseFields());
        label(csv, "SQL table:");
        sqlTableText = new Text(csv, SWT.BORDER);
        sqlTableText.setMessage("the collection's name");
        sqlTableText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));

        Group collection = group(form, "Another collection");
        collectionPage = new CollectionPage(this, collection);

        Group bson = group(form, "BSON - mongodump");
        gzipButton = new Button(bson, SWT.CHECK);
        gzipButton.setText("Compress with gzip");
        archiveButton = new Button(bson, SWT.CHECK);
        archiveButton.setText("Write one archive file");
        // Called last because it reads clipboardButton, pathText and collectionPage, which all
        // have to exist by then.
        formatChanged();
    }

    private static Group group(Composite form, String title) {
        Group group = new Group(form, SWT.NONE);
        group.setText(title);
        group.setLayout(new GridLayout(4, false));
        group.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 4, 1));
        return group;
    }

    private ExportFormat format() {
        // No selection (-1) is read as the first format.
        return ExportFormat.values()[Math.max(0, formatCombo.getSelectionIndex())];
    }

    private void formatChanged() {
        ExportFormat format = format();
        clipboardButton.setEnabled(format.supportsClipboard());
        // A format without clipboard output disables that choice and moves a clipboard selection
        // to Folder; both radios are set because a programmatic selection does not clear its
        // siblings.
        if (!format.supportsClipboard() && clipboardButton.getSelection()) {
            clipboardButton.setSelection(false);
            folderButton.setSelection(true);
        }
        pathText.setEnabled(format != ExportFormat.COLLECTION);
        // Switching to a collection copy reads a preview sample unless a masking mapping is
        // already set.
        if (format == ExportFormat.COLLECTION && collectionPage.maskingUnit.getMapping() == null) {
            collectionPage.runPrimaryAction();
        }
        markDirty();
    }

    /**
     * Reads a sample of the first source's documents and lets the user choose among their fields
     * (the field chooser); the paths of the chosen fields fill the Fields text.
     */
    private void chooseFields() {
        ListSink sink = new ListSink();
        ExportRunner runner = new ExportRunner(toSpec());
        SampleReader.read(runner::previewSource, sink, new TaskListener() {
            @Override
            public void onSuccess(TaskResult result) {
                // The schemas of all sample documents are merged into one field tree, so a field
                // that appears in any sample can be chosen.
                DocumentAttribute fields = new DocumentAttribute();
                for (DocumentAttribute document : sink.getDocuments()) {
                    SchemaMerger.merge(fields, document, false);
                }
                // The dialog is opened later on the UI thread through asyncExec, and not at all
                // once the tab is disposed.
                SwtUtils.asyncExec(() -> {
                    if (!isDisposed()) {
                        openFieldChooser(fields);
                    }
                });
            }

            @Override
            public void onCancel(TaskResult result) {
            }

            @Override
            public void onError(TaskResult result, Throwable exception) {
                showError("Choose Fields", exception);
            }
        });
    }

    private void openFieldChooser(DocumentAttribute fields) {
        FieldChooserDialog dialog = new FieldChooserDialog(getShell(), fields);
        // The current Fields text is preselected: "a, b.c, " gives the paths a and b.c, with empty
        // pieces dropped.
        dialog.setChosenFields(Arrays.stream(fieldsText.getText().split(",")).map(String::trim).filter(s -> !s.isEmpty()).toList());
        if (dialog.open() == Window.OK) {
            List<DocumentNode> chosen = dialog.getChosenFields();
            // OK replaces the text with the chosen paths joined by ", "; cancelling keeps it as it
            // was.
            fieldsText.setText(String.join(", ", chosen.stream().map(DocumentNode::getPath).toList()));
        }
    }

    private void refreshSources() {
        sourceTable.removeAll();
        for (SourceSpec spec : sources) {
            TableItem row = new TableItem(sourceTable, SWT.NONE);
            // The Query column shows an aggregation's pipeline and the filter of every other kind.
            row.setText(new String[] { spec.describe(), spec.getKind() == SourceSpec.Kind.AGGREGATION ? spec.getPipeline() : spec.getFilter() });
        }
    }

    /** The first source, or null without one. */
    SourceSpec getFirstSource() {
        // CollectionPage's preview and summary read the source from here.
        return sources.isEmpty() ? null : sources.get(0);
    }

    @Override
    protected int unitCount() {
        // One unit per source.
        return sources.size();
    }

    @Override
    protected List<String> validateForRun() {
        List<String> errors = new ArrayList<>();
        if (sources.isEmpty()) {
            errors.add("Add at least one source.");
        }
        ExportFormat format = format();
        // A copy target is checked by the collection page; every other format needs a path unless
        // the output goes to the clipboard. Each message is given a closing period.
        if (format == ExportFormat.COLLECTION) {
            String target = collectionPage.getValidationError();
            if (target != null) {
                errors.add(target + ".");
            }
        } else if (!clipboardButton.getSelection() && pathText.getText().isBlank()) {
            errors.add("Choose where the export is written.");
        }
        return errors;
    }

    @Override
    protected List<String> validateForSave() {
        List<String> errors = validateForRun();
        // Besides the run checks, saving needs every source to report isSaveable.
        if (sources.stream().anyMatch(s -> !s.isSaveable())) {
            errors.add("Documents at hand (a cursor or a selection) can't be saved in a task.");
        }
        return errors;
    }

    /** Whether the export can run as configured: nothing running and the form complete. */
    public boolean isReady() {
        // The running check comes first, so a complete form is still not ready while an export
        // runs.
        return !isRunning() && validateForRun().isEmpty();
    }

    /** The export as configured in the form. */
    public ExportSpec toSpec() {
        ExportSpec spec = new ExportSpec().setFormat(format());
        sources.forEach(spec::addSource);
        String path = pathText.getText().trim();
        // Clipboard wins over File, and anything else is a folder; the path is passed along even
        // when the output doesn't use it.
        spec.setTarget(clipboardButton.getSelection() ? ContainerTarget.clipboard()
                : fileButton.getSelection() ? ContainerTarget.file(path) : ContainerTarget.folder(path));
        // The options of every format go into the spec whatever the chosen format, so a saved task
        // can restore them all.
        spec.setJsonMode(ExportJsonMode.values()[jsonModeCombo.getSelectionIndex()]).setJsonArray(jsonArrayButton.getSelection());
        spec.getCsvOptions().delimiter = DelimiterOption.values()[delimiterCombo.getSelectionIndex()].getDelimiter();
        spec.getCsvOptions().includeHeaders = headerButton.getSelection();
        // A Fields text of "_id, name" gives two ExportFields; CSV and Excel each get their own
        // copy of that list.
        List<ExportField> fields = Arrays.stream(fieldsText.getText().split(",")).map(String::trim).filter(s -> !s.isEmpty())
                .map(ExportField::new).toList();
        spec.getCsvOptions().fields = new ArrayList<>(fields);
        spec.getExcelOptions().setFields(new ArrayList<>(fields));
        spec.getExcelOptions().setWriteHeader(headerButton.getSelection());
        // The Excel combo's items are the names XLSX and XLS, so valueOf reads its text directly.
        spec.getExcelOptions().setFormat(ExcelOptions.ExcelFormat.valueOf(excelFormatCombo.getText()));
        spec.setSqlTable(sqlTableText.getText().trim());
        spec.setTargetCollection(collectionPage.targetConnection.getSelectedId(), collectionPage.databaseText.getText().trim(),
                collectionPage.collectionText.getText().trim());
        spec.setIdPolicy(ExportIdPolicy.values()[collectionPage.idPolicyCombo.getSelectionIndex()]);
        MaskingMethod masking = collectionPage.maskingUnit.getMapping();
        // A mapping without rules is stored as no masking at all.
        spec.setMasking(masking != null && masking.getRuleCount() > 0 ? masking.toMap() : null);
        spec.setGzip(gzipButton.getSelection()).setArchive(archiveButton.getSelection());
        return spec;
    }

    @Override
    protected DataItem toItem(String name) {
        // A saved task holds the spec exactly as toSpec builds it at that moment.
        return new ExportItem(name, toSpec());
    }

    /**
     * A JSON or CSV export of a collection or find query can be saved as a task on a remote server,
     * and so can a copy of one into another collection of its connection (a copy task).
     */
    @Override
    protected NameSelector remoteStore() {
        ExportTaskValidator validator = new ExportTaskValidator();
        // files checks and prepares the units as a file export task, and copies converts them into
        // a copy task; both call units() again on every check and save, so they see the form as it
        // is then.
        NameSelector files = new RemoteSaveAction(this, controller, new LensService(() -> validator.exportFile(units()),
                name -> validator.prepare(units(), name), new ExportAdvisor()));
        ExportTaskConverter converter = new ExportTaskConverter();
        NameSelector copies = new RemoteSaveAction(this, controller, new LensService(() -> converter.errorOf(units()),
                name -> converter.convert(units(), name), new CopyTaskSummary()));
        // The format chosen when the menu is opened decides which of the two is saved.
        return new NameSelector() {
            @Override
            public Optional getSelection() {
                return current().getSelection();
            }

            @Override
            public void setSelection(String name) {
                current().setSelection(name);
            }

            @Override
            public boolean hasChanged() {
                return current().hasChanged();
            }

            private NameSelector current() {
                // Decided on each call rather than once when remoteStore builds the selector.
                return format() == ExportFormat.COLLECTION ? copies : files;
            }
        };
    }

    /** The export as configured in the form, one unit per source, as the remote save reads it. */
    private List<BaseExportUnit> units() {
        ExportSpec spec = toSpec();
        ContainerTarget target = spec.getTarget();
        List<BaseExportUnit> units = new ArrayList<>();
        for (SourceSpec source : spec.getSources()) {
            // Like the run: one file for a single unit of a file target, else a file per unit in
            // the folder (of the file); the clipboard is no file.
            String path = target.getPath() == null ? "" : target.getPath().trim();
            // A clipboard target or a blank path gives no output settings and marks the unit
            // invalid.
            boolean valid = !target.isClipboard() && !path.isEmpty();
            OutputSettings output = null;
            if (valid) {
                // With a file target and one source that file is written; with several, e.g.
                // "/out/all.json", each source gets a file in "/out" named from its description
                // with \ / : * ? " < > | replaced by "_", so "a:b" becomes "a_b." followed by the
                // format's extension.
                boolean single = ContainerTarget.FILE.equals(target.getType()) && spec.getSources().size() == 1;
                Path folder = ContainerTarget.FILE.equals(target.getType()) ? Path.of(path).toAbsolutePath().getParent() : Path.of(path);
                output = new OutputSettings(DocsView.fromPath(single ? path
                        : folder.resolve(source.describe().replaceAll("[\\\\/:*?\"<>|]", "_") + "."
                                + spec.getFormat().getExtension()).toString()));
            }
            ExportSourceItem from = exportSource(source);
            // The switch covers every ExportFormat; only the collection copy also carries the
            // masking unit, a target collection and the _id policy.
            units.add(switch (spec.getFormat()) {
                case JSON -> new JsonExportUnit(from, output, valid, null, false, spec.getJsonMode(), spec.isJsonArray());
                case CSV -> new CsvExportUnit(from, output, valid, null, false, spec.getCsvOptions());
                case EXCEL -> new ExcelExportUnit(from, output, valid, null, false);
                case SQL -> new SqlExportUnit(from, output, valid, null, false);
                case MONGODUMP -> new BsonExportUnit(from, output, valid, null, false);
                case COLLECTION -> new CollectionTargetExportUnit(from, output, valid, collectionPage.maskingUnit, false,
                        copyTarget(spec, source), spec.getIdPolicy());
            });
        }
        return units;
    }

    /**
     * The collection a copy of the source goes to, like the run: the target connection, database and
     * collection, the source's where they are not given (and its collection when there are several
     * sources).
     */
    private static ExportTarget copyTarget(ExportSpec spec, SourceSpec source) {
        // Blank target fields fall back to the source's: with the database left empty and the
        // collection "archive", one source copies into "archive" in its own database, while two
        // sources each keep their own collection name.
        UUID connection = spec.getTargetConnectionId() != null ? spec.getTargetConnectionId() : source.getConnectionId();
        String database = spec.getTargetDatabase() == null || spec.getTargetDatabase().isBlank() ? source.getDatabase()
                : spec.getTargetDatabase();
        String collection = spec.getTargetCollection() == null || spec.getTargetCollection().isBlank()
                || spec.getSources().size() > 1 ? source.getCollection() : spec.getTargetCollection();
        return new ExportTarget(new CollectionTarget(connection, database, collection));
    }

    /** A source spec as the export source of the connection tree or a query tab it stands for. */
    private static ExportSourceItem exportSource(SourceSpec source) {
        return switch (source.getKind()) {
            case SERVER -> new ServerExportSource(source.getConnectionId());
            case DATABASE -> new DatabaseExportSource(source.getConnectionId(), source.getDatabase());
            // The pipeline text is wrapped as {"p": ...} so Document.parse, which reads a
            // document, can read the JSON array; "[{"$match": {}}]" gives one stage, and a blank
            // pipeline gives none.
            case AGGREGATION -> new AggregationQueryNode(source.getConnectionId(), source.getDatabase(),
                    source.getCollection(), source.getPipeline().isBlank() ? List.of()
                            : Document.parse("{\"p\": " + source.getPipeline() + "}").getList("p", Document.class), null);
            case DOCUMENTS -> new SelectedDocumentsSource(source.getDocuments(), null, null, source.getCollection());
            // A collection with no filter, projection, sort, skip or limit becomes a plain
            // collection reference; any one of them makes it a find query.
            case COLLECTION -> source.getFilter().isBlank() && source.getProjection().isBlank()
                    && source.getSort().isBlank() && source.getSkip() == 0 && source.getLimit() == 0
                    ? new CollectionRef(source.getConnectionId(), source.getDatabase(), source.getCollection())
                    : new FindQueryNode(source.getConnectionId(), source.getDatabase(), source.getCollection(),
                            source.getFilter(), source.getProjection(), source.getSort(), source.getSkip(),
                            source.getLimit(), false, null);
        };
    }

    @Override
    public void loadItem(DataItem item) {
        ExportSpec spec = ((ExportItem) item).getSpec();
        sources.clear();
        sources.addAll(spec.getSources());
        refreshSources();
        // select sends no event; the formatChanged call at the end brings the output controls in
        // line.
        formatCombo.select(spec.getFormat().ordinal());
        ContainerTarget target = spec.getTarget();
        if (target != null) {
            // All three radios are set explicitly, since a programmatic selection does not clear
            // the others; a task saved without a target leaves the form's current output as it is.
            clipboardButton.setSelection(target.isClipboard());
            fileButton.setSelection(ContainerTarget.FILE.equals(target.getType()));
            folderButton.setSelection(ContainerTarget.FOLDER.equals(target.getType()));
            pathText.setText(target.getPath() == null ? "" : target.getPath());
        }
        jsonModeCombo.select(spec.getJsonMode().ordinal());
        jsonArrayButton.setSelection(spec.isJsonArray());
        headerButton.setSelection(spec.getCsvOptions().includeHeaders);
        delimiterCombo.select(Arrays.stream(DelimiterOption.values())
                .filter(o -> String.valueOf(o.getDelimiter()).equals(String.valueOf(spec.getCsvOptions().delimiter)))
                .findFirst().map(DelimiterOption::ordinal).orElse(0));
        // An unknown format name (indexOf returns -1) selects the first item.
        excelFormatCombo.select(Math.max(0, excelFormatCombo.indexOf(spec.getExcelOptions().getFormat().name())));
        fieldsText.setText(String.join(", ", spec.getCsvOptions().fields.stream().map(ExportField::getName).toList()));
        sqlTableText.setText(spec.getSqlTable() == null ? "" : spec.getSqlTable());
        // An id that is unknown or null clears the connection choice.
        collectionPage.targetConnection.select(spec.getTargetConnectionId());
        collectionPage.databaseText.setText(spec.getTargetDatabase() == null ? "" : spec.getTargetDatabase());
        collectionPage.collectionText.setText(spec.getTargetCollection() == null ? "" : spec.getTargetCollection());
        collectionPage.idPolicyCombo.select(spec.getIdPolicy().ordinal());
        // Without saved masking the unit's mapping is cleared, so a mapping left from before the
        // load is not kept.
        if (spec.getMasking() != null) {
            collectionPage.maskingUnit.setMapping(MaskingMethod.fromMap(spec.getMasking()));
        } else {
            collectionPage.maskingUnit.clearMapping();
        }
        // Combo.select sends no Selection event, so the target summary and validation are
        // refreshed here by hand.
        collectionPage.targetChanged();
        gzipButton.setSelection(spec.isGzip());
        archiveButton.setSelection(spec.isArchive());
        formatChanged();
        loaded(item);
    }

    @Override
    protected Running start(OperationListener listener) {
        ExportSpec spec = toSpec();
        List<String> failures = new ArrayList<>();
        // A one-element array lets the background lambda add to the total, which is handed to
        // finished once the task is done.
        long[] documents = new long[1];
        if (spec.getFormat() == ExportFormat.MONGODUMP) {
            // Its jobs (databases, collections) show in the main window's operations.
            MongodumpExport dump = new MongodumpExport(spec);
            if (AppWindow.getInstance() != null) {
                // Without a main window the dump runs with no job reporting.
                dump.withJobs(AppWindow.getInstance().getTaskProgress());
            }
            new BackgroundTask(() -> {
                try {
                    dump.run(listener).forEach(r -> {
                        if (r.failed()) {
                            // A failed unit adds "name: message"; a successful one adds its total
                            // document count.
                            failures.add(r.name() + ": " + r.error().getMessage());
                        } else {
                            documents[0] += r.result().getTotalCount();
                        }
                    });
                } catch (Exception e) {
                    // An exception from the run itself is recorded as one more failure, and
                    // finished is still called.
                    failures.add(e.getMessage());
                }
                finished(failures, documents[0]);
            }, "export").start();
            // The returned Running cancels the dump.
            return dump::cancel;
        }
        ExportRunner runner = new ExportRunner(spec);
        new BackgroundTask(() -> {
            try {
                for (ExportRunner.UnitResult r : runner.run(listener)) {
                    if (r.failed()) {
                        failures.add(r.name() + ": " + r.error().getMessage());
                    } else if (r.result() != null) {
                        documents[0] += r.result().getTotalCount();
                    }
                }
            } catch (Exception e) {
                failures.add(e.getMessage());
            }
            finished(failures, documents[0]);
        }, "export").start();
        // The returned Running cancels the runner.
        return runner::cancel;
    }
}
