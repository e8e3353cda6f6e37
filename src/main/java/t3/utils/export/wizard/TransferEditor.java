package t3.utils.export.wizard;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Text;
import org.pmw.tinylog.Logger;

import app.eldanex.gui.OpenTabManager;
import app.utils.BackgroundTask;
import app.utils.VisualQueryTaskPanel;
import app.utils.docsview.RequestHandle;
import app.utils.docsview.ProgressReporter;
import t3.model.DataItem;
import t3.tasks.TaskResult;
import t3.tasks.TaskService;
import t3.tasks.ui.DialogBuilder;
import t3.tasks.ui.EventHub;
import t3.tasks.ui.NameSelector;
import t3.tasks.ui.TaskBuilder;
import t3.tasks.ui.TaskController;
import t3.tasks.ui.TaskToolBar;
import t3.tasks.ui.TaskType;
import t3.utils.export.task.operation.OperationListener;
import t3.utils.export.task.operation.OperationResult;
import t3.utils.gui.connection.MessageDialogs;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.state.CompositeBase;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.tabs.DTabFolder;
import t3.utils.swt.tabs.TabHost;
import t3.utils.swt.tabs.TabItem;
import t3.utils.swt.tabs.TabContent;

/**
 * A task editor tab of the transfer tools (export, imports, SQL migration): the task toolbar (run,
 * run in background, stop, save, save as, load, open from disk, save to disk, schedule), the
 * editor's form and a status line with progress.
 */
public abstract class TransferEditor extends TabContent implements TabHost, ProgressReporter, VisualQueryTaskPanel {

    /** Stops a run. */
    protected interface Running {
        void cancel();
    }

    protected final DTabFolder info;
    protected final TabItem tab;
    protected final TaskType type;
    protected TaskController controller;
    protected TaskToolBar toolBar;
    private Label status;
    private ProgressBar progress;
    private volatile Running running;
    /** The run whose reports the tab shows. */
    private volatile RequestHandle request;
    /** The failures that the listener of the last run got. */
    private volatile List<String> runFailures = List.of();
    private boolean dirty;

    protected TransferEditor(DTabFolder info, TabItem tab, TaskType type) {
        super(info, SWT.NONE);
        this.info = info;
        this.tab = tab;
        this.type = type;
    }

    /** Builds the tab; subclasses call it at the end of their constructor. */
    protected void build(String name) {
        setLayout(new GridLayout(1, false));
        // TaskBuilder hands its values on by position: canStart is the check before any
        // validation, labelSupplier the save validator, canEdit whether saving is allowed,
        // iconSupplier the run validator, listSupplier the default validator, canSave whether
        // running is allowed, mapper the task creator, callback onSaved, onStart onRun, busy the
        // unsaved-changes check, listener the tab host, valueFilter onBeforeOpen, onClose run in
        // background and onOpen stop.
        controller = new TaskBuilder().setTaskId(null).setName(name).setHandler(type).setShell(getShell())
                .setCanStart(() -> true).setLabelSupplier(this::validateForSave).setCanEdit(() -> true)
                .setIconSupplier(this::validateForRun).setListSupplier(this::validateForRun).setCanSave(() -> running == null)
                .setCanDelete(() -> false).setMapper((taskName, replace) -> toItem((String) taskName))
                .setFilter(id -> id).setCallback(item -> onSaved((DataItem) item)).setOnStart(this::runTask)
                .setOnFinish(this::runTask).setBusy(() -> dirty).setListener(this).setValueFilter(unsaved -> {
                    SwtUtils.asyncExec(() -> tab.dispose());
                    return true;
                }).setOnClose(this::runInBackground).setOnOpen(this::stop).setOnRefresh(() -> {
                }).build();
        List<EventHub> right = new ArrayList<>();
        right.add(new EventHub("Run in background", IconRegistry.getImage(IconKey.Run), e -> controller.runInBackground()));
        right.add(new EventHub("Stop", IconRegistry.getImage(IconKey.TasksRemove), e -> controller.stopTask()));
        toolBar = new DialogBuilder().withReadOnly().setLabel("Run").setItems(right).withRemote().setRemoteStore(remoteStore())
                .build(this, SWT.NONE, controller);
        toolBar.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

        // The form scrolls when the tab is smaller than it (the masking of the targets takes room).
        ScrolledComposite scroll = new ScrolledComposite(this, SWT.V_SCROLL);
        scroll.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        Composite form = new Composite(scroll, SWT.NONE);
        createForm(form);
        scroll.setContent(form);
        scroll.setExpandHorizontal(true);
        scroll.setExpandVertical(true);
        scroll.addListener(SWT.Resize, e -> scroll.setMinSize(form.computeSize(scroll.getClientArea().width, SWT.DEFAULT)));

        Composite bottom = new Composite(this, SWT.NONE);
        bottom.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false));
        bottom.setLayout(new GridLayout(2, false));
        status = new Label(bottom, SWT.NONE);
        status.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        progress = new ProgressBar(bottom, SWT.SMOOTH);
        progress.setLayoutData(new GridData(200, SWT.DEFAULT));
        setStatus("Ready");
        tab.setText(name == null || name.isBlank() ? type.getDescription() : name);
        if (type.getIcon() != null) {
            tab.setImage(IconRegistry.getImage(type.getIcon()));
        }
    }

    /**
     * What the save menu's "Save on Remote Server" asks for the task's readiness and sends; null
     * when the task can't be saved there.
     */
    protected NameSelector remoteStore() {
        return null;
    }

    /** Adds the editor's fields. */
    protected abstract void createForm(Composite form);

    /** What is missing before the task can run; empty when it can. */
    protected abstract List<String> validateForRun();

    /** What is missing before it can be saved (by default the same as for running). */
    protected List<String> validateForSave() {
        return validateForRun();
    }

    /** The task as configured now, under a name. */
    protected abstract DataItem toItem(String name);

    /** Fills the form from a saved task. */
    public abstract void loadItem(DataItem item);

    /** Starts the run off the UI thread; the listener hears how it goes. */
    protected abstract Running start(OperationListener listener) throws Exception;

    /** The count the confirmation before a run talks about (units or documents). */
    protected int unitCount() {
        return 1;
    }

    public TaskController getController() {
        return controller;
    }

    /** File > Load task: what the toolbar's "Load task" does. */
    @Override
    public void loadTask() {
        controller.load();
    }

    /** File > Save task: what the toolbar's "Save task" does. */
    @Override
    public void saveTask() {
        controller.save(true);
    }

    /** File > Save task as: what the toolbar's "Save task as" does. */
    @Override
    public void saveTaskAs() {
        controller.saveAs(true, false, null);
    }

    /** Marks the configuration changed since it was saved or loaded. */
    protected void markDirty() {
        dirty = true;
    }

    protected void loaded(DataItem item) {
        controller.setTaskName(item.getName());
        tab.setText(item.getName());
        dirty = false;
    }

    private void onSaved(DataItem item) {
        dirty = false;
        tab.setText(item.getName());
        OpenTabManager.getInstance().register(this, item.getId());
    }

    public boolean isRunning() {
        return running != null;
    }

    public void setStatus(String text) {
        SwtUtils.asyncExec(() -> {
            if (!status.isDisposed()) {
                status.setText(text == null ? "" : text);
                status.getParent().layout();
            }
        });
    }

    private void setProgress(long done, long total) {
        SwtUtils.asyncExec(() -> {
            if (!progress.isDisposed()) {
                progress.setMaximum(1000);
                progress.setSelection(total > 0 ? (int) Math.min(1000, done * 1000 / total) : 0);
            }
        });
    }

    private void runTask() {
        if (running != null) {
            return;
        }
        setStatus("Running...");
        setProgress(0, 0);
        List<String> failures = new ArrayList<>();
        long[] count = new long[1];
        OperationListener listener = new OperationListener() {
            @Override
            public void onSuccess(OperationResult result) {
                count[0] += result.getTotalCount();
                if (result.getMessage() != null) {
                    setStatus(result.getMessage());
                }
            }

            @Override
            public void onCancelled(OperationResult result) {
                failures.add("Stopped");
            }

            @Override
            public void onFailed(OperationResult result, Throwable ex) {
                failures.add(ex.getMessage());
            }

            @Override
            public void onMessage(String message) {
                setStatus(message);
            }

            @Override
            public void onProgress(long done, long total) {
                setProgress(done, total);
            }
        };
        runFailures = failures;
        Running pending = () -> {
        };
        running = pending;
        try {
            Running started = start(listener);
            synchronized (this) {
                if (running == pending) {
                    running = started;
                }
            }
        } catch (Exception e) {
            running = null;
            MessageDialogs.showThrowableError(getShell(), type.getDescription(), "The task could not be started.", e);
            setStatus("Failed");
            return;
        }
        toolBar.setActionsEnabled(false);
    }

    /**
     * Called by subclasses' runs when they end (on any thread). Without failures of their own,
     * those that the run's listener got (a stop, say) are shown.
     */
    protected void finished(List<String> failures, long documents) {
        List<String> shown = failures.isEmpty() ? runFailures : failures;
        ended();
        SwtUtils.asyncExec(() -> {
            if (isDisposed()) {
                return;
            }
            if (shown.isEmpty()) {
                setStatus("Finished: " + documents + " document(s).");
            } else {
                setStatus("Failed");
                MessageDialogs.showErrorDialog(getShell(), type.getDescription(), String.join("\n", shown));
            }
        });
    }

    /** Ends a run of the tab (on any thread): it can run again. */
    protected void ended() {
        synchronized (this) {
            running = null;
        }
        SwtUtils.asyncExec(() -> {
            if (!isDisposed()) {
                toolBar.setActionsEnabled(true);
                setProgress(1, 1);
            }
        });
    }

    /** A new run: from now on the tab shows only its reports. */
    protected RequestHandle newRequest() {
        request = new RequestHandle();
        return request;
    }

    @Override
    public boolean isShowing(RequestHandle shown) {
        return shown != null && shown == request && !isDisposed();
    }

    @Override
    public void showMessage(String title, String message) {
        SwtUtils.asyncExec(() -> {
            if (!isDisposed()) {
                MessageDialogs.showInfo(getShell(), title, message);
            }
        });
    }

    @Override
    public void showResult(String title, String message) {
        setStatus(message == null || message.isEmpty() ? title : message);
    }

    @Override
    public void showError(String title, Throwable error) {
        setStatus("Failed");
        SwtUtils.asyncExec(() -> {
            if (!isDisposed()) {
                MessageDialogs.showErrorDialog(getShell(), title, error.getMessage());
            }
        });
    }

    /** Runs the task as configured now on a background thread, leaving the tab free. */
    private void runInBackground() {
        List<String> errors = validateForRun();
        if (!errors.isEmpty()) {
            MessageDialogs.showErrorDialog(getShell(), type.getDescription(), String.join("\n", errors));
            return;
        }
        DataItem item = toItem(controller.getTaskName() == null ? type.getDescription() : controller.getTaskName());
        setStatus("Running in the background...");
        new BackgroundTask(() -> {
            TaskResult result = TaskService.run(item);
            Logger.info("{} ran in the background: {}", item.getName(), result);
            setStatus(result.toString());
        }, "background task").start();
    }

    private void stop() {
        Running current = running;
        if (current != null) {
            current.cancel();
            setStatus("Stopping...");
        }
    }

    @Override
    public TabItem getActiveTab() {
        return tab;
    }

    @Override
    public CompositeBase getState() {
        return null;
    }

    // ---- form helpers ----

    protected static Label label(Composite parent, String text) {
        Label label = new Label(parent, SWT.NONE);
        label.setText(text);
        return label;
    }

    protected Text text(Composite parent, int span) {
        Text text = new Text(parent, SWT.BORDER);
        text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, span, 1));
        text.addModifyListener(e -> markDirty());
        return text;
    }

    /** A "Browse..." button that puts a chosen file or folder into the text. */
    protected Button browse(Composite parent, Text target, boolean folder, boolean save, String... extensions) {
        Button button = new Button(parent, SWT.PUSH);
        button.setText("Browse...");
        button.addListener(SWT.Selection, e -> {
            String chosen;
            if (folder) {
                org.eclipse.swt.widgets.DirectoryDialog dialog = new org.eclipse.swt.widgets.DirectoryDialog(getShell());
                dialog.setFilterPath(target.getText());
                chosen = dialog.open();
            } else {
                FileDialog dialog = new FileDialog(getShell(), save ? SWT.SAVE : SWT.OPEN);
                if (extensions.length > 0) {
                    dialog.setFilterExtensions(extensions);
                }
                chosen = dialog.open();
            }
            if (chosen != null) {
                target.setText(chosen);
            }
        });
        return button;
    }

    protected static UUID uuidOrNull(String text) {
        try {
            return text == null || text.isBlank() ? null : UUID.fromString(text.trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
