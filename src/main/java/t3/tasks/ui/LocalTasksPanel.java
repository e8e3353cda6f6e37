/*
 * Builds the tasks tab from a toolbar, the TaskEditor tree and a status label. It turns toolbar
 * buttons, the tree's context menu and double-clicks into calls on TaskRepository, TaskScheduler
 * and TaskService. The tree selection, read from editor.selectedItem, is the input for most
 * actions. The panel stays current by listening to repository changes and scheduler runs, which
 * may fire off the UI thread and so are posted back with asyncExec; the repository listener is
 * removed when the panel is disposed.
 */
package t3.tasks.ui;

import java.io.IOException;
import java.nio.file.Path;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.events.SelectionListener;

import app.eldanex.gui.AppWindow;
import app.eldanex.gui.ImportExportActions;
import app.eldanex.gui.OpenTabManager;
import app.utils.BackgroundTask;
import t3.model.DataItem;
import t3.tasks.TaskRepository;
import t3.tasks.TaskResult;
import t3.tasks.TaskScheduler;
import t3.tasks.TaskService;
import t3.utils.gui.connection.MessageDialogs;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.state.CompositeBase;
import t3.utils.state.CompositeKind;
import t3.utils.state.Restorable;
import t3.utils.swt.SwtUtils;

/**
 * The tasks tab: the saved tasks in folders, and what can be done with them: open in an editor,
 * run, schedule, rename, delete, new folder, open from and save to disk.
 */
public class LocalTasksPanel extends Composite implements Restorable {

    private final TaskEditor editor;
    private final Label status;
    /**
     * Kept in a field so the same instance can be removed on dispose; asyncExec lets a change made
     * on the scheduler's thread refresh the tree on the UI thread.
     */
    private final Runnable repositoryListener = () -> SwtUtils.asyncExec(this::refreshData);

    public LocalTasksPanel(LocalTasksTab model, CompositeKind parent) {
        // The parent composite is taken from the "parent" entry of the kind.
        this((Composite) parent.get("parent"));
    }

    LocalTasksPanel(Composite parent) {
        super(parent, SWT.NONE);
        // One column, so the toolbar, tree and status label stack in the order they are created
        // below.
        setLayout(new GridLayout(1, false));
        setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        ToolBar bar = new ToolBar(this, SWT.FLAT | SWT.RIGHT);
        editor = new TaskEditor(this);
        editor.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        status = new Label(this, SWT.NONE);
        status.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        // Run, Delete and Open from disk call methods here directly; the other buttons go through
        // listener classes that are given this panel or the editor.
        item(bar, "New task", IconKey.TasksAdd, new PanelActionListener(this));
        item(bar, "New folder", IconKey.TasksAdd, new AddTaskSelectionListener(editor, this));
        item(bar, "Open", IconKey.TasksEdit, new ApplyListener(this));
        item(bar, "Run", IconKey.Run, SelectionListener.widgetSelectedAdapter(e -> runSelected()));
        item(bar, "Schedule", IconKey.TasksSchedule, new PanelRefreshListener(this));
        item(bar, "Delete", IconKey.TasksRemove, SelectionListener.widgetSelectedAdapter(e -> deleteSelected()));
        item(bar, "Open from disk", IconKey.OpenTask, SelectionListener.widgetSelectedAdapter(e -> openFromDisk()));
        item(bar, "Save to disk", IconKey.SaveAsTask, new SaveSelectionListener(this));
        item(bar, "Refresh", IconKey.TasksEdit, new LocalTasksRefreshListener(this));

        // A double-click opens the selected task in its editor tab through apply.
        editor.taskTree.viewer.addDoubleClickListener(e -> apply());

        // Adapts the context-menu actions to this panel's methods. Stop only explains itself in
        // the status bar, Go to folder selects the selected item's parent folder, and the trailing
        // Runnable reloads the tasks from disk.
        DialogOwner owner = new DialogOwner(new DialogOwner.Panel() {
            @Override
            public void stop() {
                setStatus("Runs of the tasks list can't be stopped; stop a run from its editor tab.");
            }

            @Override
            public void showTask() {
                apply();
            }

            @Override
            public void showPanel() {
                refreshPanel();
            }

            @Override
            public void show() {
                showItem(editor.selectedItem);
            }

            @Override
            public void navigate() {
                DataItem item = editor.selectedItem;
                // Top-level items have no parent folder, so nothing happens for them.
                if (item != null && item.getCollectionId() != null) {
                    showItem(TaskRepository.getInstance().findById(item.getCollectionId()));
                }
            }
        }, new DialogOwner.Controller() {
            @Override
            public void save() {
                LocalTasksPanel.this.save();
            }

            @Override
            public void execute() {
                runSelected();
            }
        }, this::refresh);
        Menu menu = new Menu(editor.taskTree.viewer.getTree());
        menuItem(menu, "Open", new ShowTaskListener(owner));
        menuItem(menu, "Open in editor", new ApplySelectionListener(this));
        menuItem(menu, "Run now", new ExecuteSelectionListener(owner));
        menuItem(menu, "Schedule...", new ShowPanelListener(owner));
        menuItem(menu, "Save to disk...", new SaveAsSelectionListener(owner));
        menuItem(menu, "Go to folder", new NavigateListener(owner));
        menuItem(menu, "Refresh", new ForwardingSelectionListener(owner));
        editor.taskTree.viewer.getTree().setMenu(menu);

        TaskRepository.getInstance().addChangeListener(repositoryListener);
        // The scheduler keeps a single callback, so this replaces any set before; runs finish on
        // the scheduler's pool, hence asyncExec.
        TaskScheduler.INSTANCE.setOnRun(item -> SwtUtils.asyncExec(this::refreshData));
        // Without this, the repository would keep calling back into a disposed panel.
        addDisposeListener(e -> TaskRepository.getInstance().removeChangeListener(repositoryListener));
        // Shows the tasks folder path until an action writes a status.
        setStatus(TaskRepository.getTasksDirectory().toString());
    }

    public static LocalTasksPanel create(TasksTab tab) {
        return new LocalTasksPanel(tab);
    }

    private static void item(ToolBar bar, String text, IconKey icon, SelectionListener listener) {
        ToolItem item = new ToolItem(bar, SWT.PUSH);
        item.setText(text);
        item.setImage(IconRegistry.getImage(icon));
        item.addSelectionListener(listener);
    }

    private static void menuItem(Menu menu, String text, SelectionListener listener) {
        MenuItem item = new MenuItem(menu, SWT.PUSH);
        item.setText(text);
        item.addSelectionListener(listener);
    }

    private void setStatus(String text) {
        // Guarded because background runs post their status later, possibly after the panel is
        // gone; null shows as blank.
        if (!status.isDisposed()) {
            status.setText(text == null ? "" : text);
        }
    }

    /** The task or folder selected in the tree, or null. */
    public DataItem getSelectedItem() {
        return editor.selectedItem;
    }

    /** Selects an item in the tree. */
    public void showItem(DataItem item) {
        if (item != null) {
            // The tree is refreshed first so a just-added item is in it before it is selected;
            // true also scrolls the item into view.
            editor.taskTree.refresh();
            editor.taskTree.viewer.setSelection(new StructuredSelection(item), true);
        }
    }

    public void reloadTasks() {
        // reload also notifies the listeners, this panel's included, so one more refresh arrives
        // later through asyncExec.
        TaskRepository.getInstance().reload();
        refreshData();
    }

    public void refreshData() {
        if (!isDisposed()) {
            editor.taskTree.refresh();
        }
    }

    public void refresh() {
        reloadTasks();
    }

    /** Opens the selected task in its editor tab. */
    void apply() {
        DataItem item = editor.selectedItem;
        // An empty selection and items that are not loadable are ignored.
        if (item == null || !item.isLoadable()) {
            return;
        }
        OpenTabManager.getInstance().open(AppWindow.getInstance().getTabFolder(), -1, item);
    }

    /** "New task": the new task dialog, then the export wizard or the tab of the chosen type. */
    void performPanelAction() {
        ImportExportActions.showImportExportWizard(getShell());
    }

    /** "Schedule": the schedule dialog of the selected task. */
    void refreshPanel() {
        DataItem item = editor.selectedItem;
        if (item != null && item.isLoadable()) {
            TaskScheduler.INSTANCE.openScheduleDialog(item, getShell());
            // The tree is refreshed whether or not the dialog was confirmed.
            refreshData();
        }
    }

    /** "Save to disk": writes the selected task to a file. */
    void save() {
        DataItem item = editor.selectedItem;
        if (item == null || !item.isLoadable()) {
            return;
        }
        FileDialog dialog = new FileDialog(getShell(), SWT.SAVE);
        // Suggests the task name plus .task. setOverwrite(true) makes the dialog ask before
        // replacing an existing file, and a null result means the user cancelled.
        dialog.setFileName(item.getName() + ".task");
        dialog.setOverwrite(true);
        String file = dialog.open();
        if (file != null) {
            try {
                // Writes to the chosen path only; the task's own file in the tasks folder is left
                // as it is.
                TaskRepository.getInstance().exportTask(item, Path.of(file));
                setStatus("Saved to " + file);
            } catch (IOException e) {
                MessageDialogs.showThrowableError(getShell(), "Save Task to Disk", "The task was not saved.", e);
            }
        }
    }

    private void openFromDisk() {
        FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
        // .task files are offered first, with * as a fallback for any file.
        dialog.setFilterExtensions(new String[] { "*.task", "*" });
        String file = dialog.open();
        if (file != null) {
            try {
                // importTask gives the task a new id when one with the same id exists, so
                // importing one file twice yields two tasks; the new task is then selected.
                showItem(TaskRepository.getInstance().importTask(Path.of(file)));
            } catch (IOException e) {
                MessageDialogs.showThrowableError(getShell(), "Open Task from Disk", "The task could not be opened.", e);
            }
        }
    }

    private void runSelected() {
        // The item is captured now, so changing the selection during the run does not affect it.
        DataItem item = editor.selectedItem;
        if (item == null || !item.isLoadable()) {
            return;
        }
        setStatus("Running " + item.getName() + "...");
        // TaskService.run blocks until the task ends, so it runs off the UI thread and only the
        // status text comes back through asyncExec.
        new BackgroundTask(() -> {
            TaskResult result = TaskService.run(item);
            SwtUtils.asyncExec(() -> setStatus(item.getName() + ": " + result));
        }, "task run").start();
    }

    private void deleteSelected() {
        DataItem item = editor.selectedItem;
        if (item == null || !MessageDialogs.confirmWithLabel(getShell(), "Delete Task",
                "Delete \"" + item.getName() + "\"" + (item.isCollection() ? " and everything in it" : "") + "?", "delete_task")) {
            return;
        }
        try {
            // Clearing the schedule first cancels any pending run and rewrites the task's file,
            // which deleteTask then removes.
            if (TaskScheduler.INSTANCE.getSchedule(item) != null) {
                TaskScheduler.INSTANCE.schedule(item, null);
            }
            TaskRepository.getInstance().deleteTask(item);
        } catch (IOException e) {
            MessageDialogs.showThrowableError(getShell(), "Delete Task", "The task could not be deleted.", e);
        }
    }

    @Override
    public CompositeBase getState() {
        // The saved state is a fresh LocalTasksTab, with nothing taken from the panel.
        return new LocalTasksTab();
    }
}
