/*
 * Builds the body of the Data Masking tab over one MaskingJob: a table of the job's units and a
 * rule editor for the unit that is current. Selecting a unit makes it current, samples its
 * collection for fields when it has no rules yet, and starts a fresh undo history. Each later
 * change to its rules arrives through one shared observer and is stored as a before/after pair of
 * rule maps. Editor commands come back through execute, which dispatches on the command type and
 * logs telemetry. Runs validate the whole job, work on a background thread and report back on the
 * UI thread.
 */
package eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.bson.Document;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.pmw.tinylog.Logger;

import app.utils.BackgroundTask;
import app.utils.connman.MongoServerConnection;
import app.utils.hex.JsonDocumentReader;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.command.ActionCommand;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.command.SelectionCommand;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.commands.MaskingCommand;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.commands.MenuCommand;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.commands.PresetCommand;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.commands.ResetCommand;
import t3.masking.DataMaskingUtil;
import t3.utils.document.DocumentAttribute;
import t3.utils.export.task.operation.OperationListener;
import t3.utils.export.task.operation.OperationResult;
import t3.utils.logging.TelemetryReporter;
import t3.utils.swt.SwtUtils;

/**
 * The body of the Data Masking tab: the units of the job on the left; on the right the masking
 * rules of the selected unit, a technique per field with a live preview, undo and redo.
 */
public class TabContext extends Composite {

    /**
     * Its units list is also the table's input, so units added or removed show up on
     * viewer.refresh().
     */
    final MaskingJob contentSource;
    final TableViewer viewer;
    final CTabFolder tabFolder;
    final CTabItem maskingTab;
    final Button runButton;
    final Button saveButton;
    final Button targetButton;
    private final Button undoButton;
    private final Button redoButton;
    final MaskingRuleEditor ruleEditor;
    /** Each step is the rules before and after one change: undo puts back the first, redo the second. */
    private UndoHistory history = new UndoHistory(100);
    /**
     * Rules of the current unit as of the last recorded change or restore; the before half of the
     * next undo step.
     */
    private Map lastRules;
    /**
     * Null when no unit is selected, which disables the target button and makes execute, refresh
     * and editTarget do nothing.
     */
    private DataMaskingUnit current;
    /**
     * Set only while restore applies an undo or redo snapshot, so the change notifications it
     * causes are not recorded as new steps.
     */
    private boolean restoring;
    /** One observer for every unit's rules, so selecting a unit again does not add a second one. */
    private final app.utils.ChangeObserver rulesObserver = source -> onRulesChanged();
    private Consumer<MaskingJob> saver;

    private TabContext(Composite parent, MaskingJob job) {
        super(parent, SWT.NONE);
        this.contentSource = job;
        setLayout(new GridLayout(1, false));

        Composite toolbar = new Composite(this, SWT.NONE);
        toolbar.setLayout(new GridLayout(6, false));
        // Run takes only the units marked included, while runSelectedUnits runs whatever is
        // selected.
        runButton = button(toolbar, "Run", e -> runUnits(contentSource.getUnits().stream().filter(DataMaskingUnit::isIncluded).toList()));
        saveButton = button(toolbar, "Save task", e -> save());
        Button addButton = button(toolbar, "Add units", e -> addUnits());
        targetButton = button(toolbar, "Target...", e -> editTarget());
        undoButton = new Button(toolbar, SWT.PUSH);
        undoButton.setText("Undo");
        redoButton = new Button(toolbar, SWT.PUSH);
        redoButton.setText("Redo");
        addButton.setEnabled(true);

        SashForm sash = new SashForm(this, SWT.HORIZONTAL);
        sash.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        viewer = new TableViewer(sash, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER);
        viewer.getTable().setHeaderVisible(true);
        viewer.setContentProvider(ArrayContentProvider.getInstance());
        column(0, "Target", 220, new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                return ((DataMaskingUnit) element).getTarget().getFullName();
            }
        });
        // With several units selected only the first becomes current; an empty selection clears
        // the editor.
        viewer.addSelectionChangedListener(e -> select(getSelectedUnits().isEmpty() ? null : getSelectedUnits().get(0)));
        viewer.getTable().addSelectionListener(new ForwardSelectionAdapter(this));

        tabFolder = new CTabFolder(sash, SWT.BORDER);
        maskingTab = new CTabItem(tabFolder, SWT.NONE);
        maskingTab.setText("Masking");
        ruleEditor = new MaskingRuleEditor(tabFolder, this);
        undoButton.addSelectionListener(new UndoSelectionListener(ruleEditor));
        redoButton.addSelectionListener(new ToolbarSelectionAdapter(ruleEditor));
        maskingTab.setControl(ruleEditor);
        tabFolder.setSelection(maskingTab);
        tabFolder.addSelectionListener(new TabSelectionListener(this));
        sash.setWeights(40, 60);

        // The refresh is queued with asyncExec rather than run inside the listener; refreshViews
        // checks for disposal because the tab may be gone by the time it runs.
        contentSource.getContext().addListener(() -> SwtUtils.asyncExec(this::refreshViews));
        viewer.setInput(contentSource.getUnits());
        // A job that already has units shows the first one at once, which may sample its
        // collection.
        if (!contentSource.getUnits().isEmpty()) {
            select(contentSource.getUnits().get(0));
        }
        refreshToolbar();
    }

    /** The tab body for an existing job. */
    static TabContext create(Composite parent, MaskingJob job) {
        return new TabContext(parent, job);
    }

    /** Where "Save task" hands the job; without one the job is saved as a new task. */
    void setSaver(Consumer<MaskingJob> saver) {
        this.saver = saver;
    }

    private Button button(Composite parent, String text, org.eclipse.swt.widgets.Listener listener) {
        Button button = new Button(parent, SWT.PUSH);
        button.setText(text);
        button.addListener(SWT.Selection, listener);
        return button;
    }

    /** Adds a column to the units table at the given position. */
    void column(int index, String title, int width, CellLabelProvider labels) {
        TableViewerColumn column = new TableViewerColumn(viewer, SWT.NONE, index);
        column.getColumn().setText(title);
        column.getColumn().setWidth(width);
        column.setLabelProvider(labels);
    }

    /** The units of the job. */
    List<DataMaskingUnit> getEntries() {
        return contentSource.getUnits();
    }

    List<DataMaskingUnit> getSelectedUnits() {
        return ((IStructuredSelection) viewer.getSelection()).toList();
    }

    /** The source connection, when it is open: units can only be added then. */
    MongoServerConnection getCurrent() {
        return contentSource.getConnection();
    }

    /** The target of the unit being edited. */
    CollectionRef getTarget() {
        return current == null ? null : current.getTarget();
    }

    /** Shows the masking rules of the first selected unit. */
    void activate() {
        tabFolder.setSelection(maskingTab);
        refreshToolbar();
    }

    void refreshToolbar() {
        // Run and save need at least one unit; undo and redo follow the current history, which
        // select replaces with an empty one.
        boolean hasUnits = !contentSource.getUnits().isEmpty();
        runButton.setEnabled(hasUnits);
        saveButton.setEnabled(hasUnits);
        targetButton.setEnabled(current != null);
        undoButton.setEnabled(history.canUndo());
        redoButton.setEnabled(history.canRedo());
    }

    private void refreshViews() {
        if (SwtUtils.isDisposed(viewer.getControl())) {
            return;
        }
        viewer.refresh();
        ruleEditor.refresh();
        refreshToolbar();
    }

    /**
     * Reads the fields of the unit shown again from a sample of its collection: fields and types
     * seen for the first time are added, the rules set so far stay.
     */
    void refresh() {
        if (current == null) {
            return;
        }
        // A unit without rules goes through select, which tries again to detect its fields from a
        // sample.
        if (current.getMapping() == null) {
            select(current);
            return;
        }
        MaskingMethod detected = sample(current);
        if (detected == null) {
            return;
        }
        // The current rules are merged into the fresh detection and then written back into the
        // existing mapping object, so the observer added in select stays attached.
        detected.merge(current.getMapping());
        current.getMapping().restore(detected);
        ruleEditor.show(current.getMapping());
    }

    /**
     * Runs a command of the rule editor on the rules of the unit shown, and reports it to the
     * telemetry log.
     */
    void execute(MaskingCommand command) {
        if (current == null || current.getMapping() == null) {
            return;
        }
        // Each history step is the two-element Map array built in onRulesChanged: index 0 holds
        // the rules before the change, index 1 the rules after. With nothing to undo or redo the
        // Optional is empty and nothing changes, yet the command is still logged below.
        switch (command) {
        case t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.command.UndoCommand undo ->
                history.undo().ifPresent(step -> restore(((Map[]) step)[0]));
        case t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.commands.RedoCommand redo ->
                history.redo().ifPresent(step -> restore(((Map[]) step)[1]));
        case ActionCommand edit -> ruleEditor.editor.startEdit();
        case SelectionCommand filter -> current.getMapping().setFilterMode(ruleEditor.getFilterMode());
        case MenuCommand remove -> ruleEditor.removeMasking();
        case PresetCommand preset -> ruleEditor.applyPreset();
        case ResetCommand reset -> ruleEditor.reset();
        // An unhandled command type throws before the telemetry call, so it is never logged.
        default -> throw new IllegalArgumentException("Unknown data masking command: " + command.describe());
        }
        TelemetryReporter.INSTANCE.logDataMaskingCmdExecuted(current.getId(), command);
    }

    /** Adds units for collections typed as database.collection, one per line or comma. */
    void addUnits() {
        InputDialog dialog = new InputDialog(getShell(), "Add Data Masking Units",
                "Collections to mask (database.collection, separated by commas):", "", text -> null);
        if (dialog.open() != Window.OK) {
            return;
        }
        // Splits on commas and newlines, then each piece at its first dot: 'shop.orders' adds
        // database 'shop' and collection 'orders', and 'shop.orders.archive' gives collection
        // 'orders.archive'. A piece with no dot or a leading dot has dot <= 0 and is skipped
        // without notice.
        for (String name : dialog.getValue().split("[,\\n]")) {
            int dot = name.trim().indexOf('.');
            if (dot > 0) {
                contentSource.addUnit(name.trim().substring(0, dot), name.trim().substring(dot + 1));
            }
        }
        // The current unit is not changed by adding.
        viewer.refresh();
        refreshToolbar();
    }

    void editSelectedUnits() {
        List<DataMaskingUnit> selected = getSelectedUnits();
        if (!selected.isEmpty()) {
            select(selected.get(0));
            activate();
        }
    }

    void removeSelectedUnits() {
        for (DataMaskingUnit unit : getSelectedUnits()) {
            contentSource.removeUnit(unit);
        }
        // Removing moves the editor to the first remaining unit, or clears it, and so discards the
        // undo history.
        select(contentSource.getUnits().isEmpty() ? null : contentSource.getUnits().get(0));
        viewer.refresh();
        refreshToolbar();
    }

    void runSelectedUnits() {
        runUnits(getSelectedUnits());
    }

    private void editTarget() {
        if (current == null) {
            return;
        }
        InputDialog dialog = new InputDialog(getShell(), "Target Collection", "Target (database.collection):",
                current.getTarget().getDatabase() + "." + current.getTarget().getCollection(), text -> text != null
                        && text.indexOf('.') > 0 ? null : "Enter database.collection");
        if (dialog.open() == Window.OK) {
            String value = dialog.getValue().trim();
            int dot = value.indexOf('.');
            // Splits at the first dot, so 'shop.orders_masked' becomes database 'shop' and
            // collection 'orders_masked'; the connection id of the previous target is kept.
            current.setTarget(new CollectionRef(value.substring(0, dot), value.substring(dot + 1),
                    current.getTarget().getConnectionId()));
            viewer.refresh();
        }
    }

    /** Shows the rules of a unit, detecting its fields from a sample when it has none yet. */
    private void select(DataMaskingUnit unit) {
        current = unit;
        // Undo does not cross selections: switching units, or selecting the same one again, starts
        // a new history.
        history = new UndoHistory(100);
        // If sampling yields nothing the unit stays without rules and the editor is cleared below.
        if (unit != null && unit.getMapping() == null) {
            MaskingMethod detected = sample(unit);
            if (detected != null) {
                unit.setMapping(detected);
            }
        }
        if (unit != null && unit.getMapping() != null) {
            // Baseline for the first undo step of this unit.
            lastRules = unit.getMapping().toMap();
            unit.getMapping().addObserver(rulesObserver);
            ruleEditor.show(unit.getMapping());
        } else {
            ruleEditor.show(null);
        }
        refreshToolbar();
    }

    /** The fields found in a sample of the unit's collection, none masked; null when its connection is not open. */
    private MaskingMethod sample(DataMaskingUnit unit) {
        MongoServerConnection source = contentSource.getConnection();
        if (source == null) {
            return null;
        }
        List<DocumentAttribute> sample = new ArrayList<>();
        try {
            // Reads at most DataMaskingUtil.documentLimit documents, with no filter.
            for (Document document : source.getDatabase(unit.getSource().getDatabase())
                    .getCollection(unit.getSource().getCollection()).find().limit(DataMaskingUtil.documentLimit)) {
                sample.add(JsonDocumentReader.readDocument(document));
            }
        } catch (RuntimeException e) {
            Logger.warn(e, "Could not read a sample of {}", unit.getSource().getFullName());
        }
        return MaskingMethod.detect(sample);
    }

    private void onRulesChanged() {
        // For example, when rules A become B, [A, B] is pushed and lastRules becomes B; undo then
        // restores A and redo restores B.
        if (!restoring && current != null) {
            Map after = current.getMapping().toMap();
            history.push(new Map[] {lastRules, after});
            lastRules = after;
        }
        // The editor and the buttons are refreshed on every notification, restores included.
        ruleEditor.refresh();
        refreshToolbar();
    }

    /** Puts back the rules of an undo or redo step. */
    private void restore(Object snapshot) {
        restoring = true;
        // The flag is cleared in finally so that a failing restore does not leave later edits
        // unrecorded.
        try {
            current.getMapping().restore(MaskingMethod.fromMap((Map) snapshot));
        } finally {
            restoring = false;
        }
        // Resetting the baseline makes the restored rules the before half of the next edit.
        lastRules = current.getMapping().toMap();
        ruleEditor.show(current.getMapping());
        refreshToolbar();
    }

    private void save() {
        if (saver != null) {
            saver.accept(contentSource);
            return;
        }
        // Without a saver, the repository's save-as flow builds a DataMaskingItem from the chosen
        // name and contentSource.copy(), and a failure is shown in an error dialog.
        t3.tasks.TaskRepository.getInstance().saveTaskAs(getShell(),
                (java.util.function.BiFunction) (name, replace) -> new t3.model.DataMaskingItem((String) name, contentSource.copy()),
                t3.tasks.ui.TaskType.DATA_MASKING, false, null, item -> Logger.info("Saved the data masking task"),
                error -> MessageDialog.openError(getShell(), "Save Task", "The task could not be saved: " + error));
    }

    private void runUnits(List<DataMaskingUnit> units) {
        // Validation covers the whole job, not only the units to run; if there are problems, all
        // of them are listed in one dialog and nothing runs.
        List<MaskingProblem> problems = contentSource.validate();
        if (!problems.isEmpty()) {
            StringBuilder text = new StringBuilder();
            problems.forEach(p -> text.append(p.title()).append(": ").append(p.message()).append('\n'));
            MessageDialog.openError(getShell(), "Data Masking", text.toString());
            return;
        }
        // Only the refreshToolbar after the run enables the button again, and only if the job
        // still has units.
        runButton.setEnabled(false);
        new BackgroundTask(() -> {
            // Runs on the background thread; only failures are logged, while successes and
            // cancellations are ignored here.
            List<OperationResult> results = contentSource.run(units, new OperationListener() {
                @Override
                public void onSuccess(OperationResult result) {
                }

                @Override
                public void onCancelled(OperationResult result) {
                }

                @Override
                public void onFailed(OperationResult result, Throwable ex) {
                    Logger.warn(ex, "A data masking unit failed");
                }
            });
            // Sums getTotalCount over all results, so two units reporting 120 and 80 show 200.
            int copied = results.stream().mapToInt(OperationResult::getTotalCount).sum();
            // Back on the UI thread, skipped if the tab was disposed in the meantime.
            SwtUtils.asyncExec(() -> {
                if (!isDisposed()) {
                    refreshToolbar();
                    MessageDialog.openInformation(getShell(), "Data Masking",
                            copied + " document(s) copied with their fields masked.");
                }
            });
        }, "DataMasking").start();
    }
}
