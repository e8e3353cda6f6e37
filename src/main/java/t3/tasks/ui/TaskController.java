package t3.tasks.ui;

import com.google.common.base.Strings;

import java.util.List;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

import app.eldanex.gui.AppWindow;
import app.eldanex.gui.OpenTabManager;
import app.eldanex.gui.WindowOpener;
import t3.model.DataItem;
import t3.tasks.TaskRepository;
import t3.tasks.TaskScheduler;
import t3.utils.export.gui.dialogs.LoadTaskDialog;
import t3.utils.gui.connection.MessageDialogs;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.tabs.DTabFolder;
import t3.utils.swt.tabs.TabFolderManager;
import t3.utils.swt.tabs.TabHost;
import t3.utils.swt.tabs.TabItem;

/**
 * The {@code TaskController} class is responsible for handling the default actions such as save, save as, load, etc
 */
public final class TaskController {
    // The id of the task
    private UUID taskId;

    // The id of the collection
    private UUID collectionId;

    // The name of the task
    private String taskName;

    // The type of the task
    private TaskType taskModel;

    // The shell of this controller
    private Shell shell;

    // The validator to check at full validation
    private final Supplier canValidate;

    // The validator at save
    private final Supplier saveValidator;

    // The validator at run
    private final Supplier runValidator;

    // The validator at default
    private final Supplier defaultValidator;

    // The function to use for constructing a task
    private final BiFunction taskCreator;

    // The function to use for resolving name of given id
    private final Function nameResolver;

    // Whether or not to allow save
    private final Supplier canSave;

    // Whether or not to allow run
    private final Supplier canRun;

    // Whether or not to allow run selection
    private final Supplier canRunSelection;

    // The listener to fire when a task has been saved
    private final Consumer onSaved;

    // The listener to fire when a task should be ran
    private final Runnable onRun;

    // The listener to fire when a task selection should be ran
    private final Runnable onRunSelection;

    // The listener to fire when a task should be ran in the background
    private final Runnable onRunInBackground;

    // The listener to fire when a task should be stopped
    private final Runnable onStop;

    // A supplier to check for unsaved changes
    private final Supplier hasUnsavedChanges;

    // The tab host to show views in
    private final TabHost tabHost;

    // The listener to fire before open is done
    private final Function onBeforeOpen;

    // The listener to fire when connect should be hit
    private final Runnable onConnect;

    /**
     * Creates a new {@code TaskController}
     * @param taskId                The id of the task
     * @param collectionId          The id of the collection
     * @param taskName              The taskname
     * @param taskModel             The model
     * @param canValidate           The validator to check at validation
     * @param saveValidator         the validator to check at save
     * @param canSave               Whether or not to allow save
     * @param runValidator          The validator to check at run
     * @param defaultValidator      The validator to check at default
     * @param canRun                Whether or not to allow run
     * @param canRunSelection       Whether or not to allow run selection
     * @param shell                 The shell to manage
     * @param taskCreator           The function to use for constructing a task
     * @param nameResolver          The function to use for resolving names of id's
     * @param onSaved               The listener to fire when a task has been saved
     * @param onRun                 The listener to fire when a task gets ran
     * @param onRunSelection        The listener to fire when a task selection gets ran
     * @param hasUnsavedChanges     The checker for unsaved changes
     * @param tabHost               The tab host to use
     * @param onBeforeOpen          The function to run before opening tab
     * @param onRunInBackground     The background runnable
     * @param onStop                The runnable to run whenever a task is stopped
     * @param onConnect             The runnable to run whenever a connect event happens
     */
    TaskController(UUID taskId, UUID collectionId, String taskName, TaskType taskModel,
                   Supplier canValidate, Supplier saveValidator, Supplier canSave, Supplier runValidator,
                   Supplier defaultValidator, Supplier canRun, Supplier canRunSelection, Shell shell,
                   BiFunction taskCreator, Function nameResolver, Consumer onSaved, Runnable onRun,
                   Runnable onRunSelection, Supplier hasUnsavedChanges, TabHost tabHost,
                   Function onBeforeOpen, Runnable onRunInBackground, Runnable onStop, Runnable onConnect) {
        this.taskId = taskId;
        this.collectionId = collectionId;
        this.taskName = taskName;
        this.taskModel = taskModel;
        this.canValidate = canValidate;
        this.saveValidator = saveValidator;
        this.runValidator = runValidator;
        this.defaultValidator = defaultValidator;
        this.canSave = canSave;
        this.canRun = canRun;
        this.canRunSelection = canRunSelection;
        this.shell = shell;
        this.taskCreator = taskCreator;
        this.nameResolver = nameResolver;
        this.onSaved = onSaved;
        this.onRun = onRun;
        this.onRunSelection = onRunSelection;
        this.onRunInBackground = onRunInBackground;
        this.onStop = onStop;
        this.hasUnsavedChanges = hasUnsavedChanges;
        this.tabHost = tabHost;
        this.onBeforeOpen = onBeforeOpen;
        this.onConnect = onConnect;
    }

    /**
     * Getter
     * @return taskModel
     */
    public TaskType getTaskModel() {
        return taskModel;
    }

    /**
     * Performs a validation and checks for errors
     * @param option option
     * @return whether or not the validation was successful
     */
    public boolean validate(SaveOption option) {
        // SAVE and RUN get their own validators; any other option, including RUN_SELECTION, uses
        // the default validator.
        Supplier validator = selectValidator(option);
        return validate(option,validator);
    }

    /**
     * Overloaded
     * @param option    option
     * @param validator validator
     * @return boolean
     */
    public boolean validate(SaveOption option, Supplier validator) {
        // Validation is only possible when allowed by the host
        if((boolean)canValidate.get()) {
            List<String> errors = (List<String>) validator.get();
            // Any errors are shown to the user and stop the action
            if (!errors.isEmpty()) {
                // All errors are listed one per line in a single dialog; option.string fills the
                // title, for example "Failed to save".
                MessageDialogs.showErrorDialog(shell, "Failed to " + option.string,
                        "You must correct the following issues before proceeding:\n\n" + String.join("\n", errors));
                return false;
            }
        }
        else
            return false;
        return true;
    }

    /**
     * Selects the correct validator to use based on the SaveOption
     * @param saveOption The option
     * @return the supplier
     */
    private Supplier selectValidator(SaveOption saveOption) {
        if(saveOption.equals(SaveOption.SAVE))
            return saveValidator;
        if(saveOption.equals(SaveOption.RUN))
            return runValidator;
        return defaultValidator;
    }

    /**
     * Runs the active tab
     */
    public void run() {
        // Validation runs before the canRun check, so errors are reported even when running is not
        // allowed.
        if(!validate(SaveOption.RUN))
            return;
        if ((boolean) canRun.get())
            onRun.run();
    }

    /**
     * Runs the task selection
     */
    public void runSelection() {
        if(!validate(SaveOption.RUN_SELECTION))
            return;
        if ((boolean) canRunSelection.get())
            onRunSelection.run();
    }

    /**
     * Stops the active tab
     */
    public void stopTask() { onStop.run(); }

    /**
     * Runs the active tab in the background
     */
    public void runInBackground() {
        onRunInBackground.run();
    }

    /**
     * connect
     */
    public void connect() { onConnect.run(); }

    /**
     * Opens the load existing task dialog and will load it in the active tab if the user selects one
     */
    public void load() {
        TabFolderManager connWrapper;
        LoadTaskDialog loadDialog;

        // Get connection and connected shell
        TabItem tab = tabHost.getActiveTab();
        // Uses the active tab's connection shell as the parent for dialogs, not this controller's
        // shell.
        connWrapper = tab.getFolder().getManager();
        Shell connectedShell = connWrapper.getShell();
        tab.getControl().setFocus();

        // Open the loader dialog
        loadDialog = new LoadTaskDialog(connectedShell, taskModel);
        if (loadDialog.open() != Window.OK) {
            return;
        }

        // No need to do anything if the shell is disposed
        if (connectedShell.isDisposed()) {
            return;
        }

        // Grab the selected task and all the information needed to check its state
        OpenTabManager openTabManager = OpenTabManager.getInstance();
        DataItem task = loadDialog.getSelectedTask();
        // -1 is passed to open when the tab is gone, otherwise the tab's position in its
        // connection.
        int index = -1;
        if(!SwtUtils.isNullOrDisposed(tab))
            index = tab.getFolder().indexOf(tab);

        // Reloading the task that is already in this tab is allowed; any other task already open
        // is rejected.
        if(openTabManager.isOpen(task) && !task.getId().equals(taskId))
            MessageDialogs.showErrorDialog(connectedShell, "Failed to Load Task",
                    "The selected task is already open.");
        else if (task.isLoadable()) {
            if ((boolean) hasUnsavedChanges.get()) {
                SaveChoiceDialog dialog = new SaveChoiceDialog(connectedShell);
                // Cancelling the save choice dialog aborts the load, and so does a failed save in
                // the save-and-continue branch.
                if (dialog.open() == Window.OK) {
                    switch (dialog.getChoice()) {
                        case SaveAndContinue:
                            // Save first, then open the selected task
                            if (save(false)) {
                                // true tells onBeforeOpen the current content had unsaved changes;
                                // false is passed when there were none.
                                onBeforeOpen.apply(true);
                                OpenTabManager.getInstance().open(connWrapper, index, task);
                            }
                            break;
                        case DiscardAndContinue:
                            onBeforeOpen.apply(true);
                            OpenTabManager.getInstance().open(connWrapper, index, task);
                            break;
                    }
                }
            } else {
                onBeforeOpen.apply(false);
                OpenTabManager.getInstance().open(connWrapper, index,task);
            }
        }
    }

    /**
     * Saves the contents of the given tab
     */
    public boolean save(boolean showSaveDialog) {
        if (!validate(SaveOption.SAVE))
            return false;
        if(!(boolean)canSave.get())
            return false;

        WindowOpener.activate(AppWindow.getInstance(), shell);

        // If they haven't saved the task before call save as
        if (Strings.isNullOrEmpty(taskName)) {
            return saveAs(showSaveDialog, false, null) != null;
        } else {
            // Check if a task with that name already exists in their collection
            DataItem op = TaskRepository.getInstance().findTask(collectionId, taskName, taskModel,null);
            // If it doesn't exist just save as a new item
            if (null == op) {
                return saveAs(showSaveDialog, false, taskName) != null;
            } else {
                // Keeps the old id so it can be restored if any repository step below throws.
                UUID revisedOpId = taskId;
                // Make a new dataitem
                DataItem revisedOp = (DataItem) taskCreator.apply(taskName,false);
                // Saving replaces the stored item with a new one, so the controller's taskId
                // changes to the new item's id.
                taskId = revisedOp.getId();
                try {
                    // Carry the old item's attributes over to the new one
                    revisedOp.setAttributes(op.getAttributes());
                    // Now save the changes
                    TaskRepository.getInstance().saveTask(op.getCollectionId(), revisedOp, op.getLocation());
                    // And remove the old version
                    TaskRepository.getInstance().deleteTask(op);
                    // And add the revised version
                    TaskRepository.getInstance().addTask(revisedOp);

                    // We're done, notify listener
                    onSaved.accept(revisedOp);
                    return true;
                } catch (Exception ex) {
                    // After a failure the repository may be partly updated, for example saved but
                    // the old item not yet deleted; only taskId is rolled back.
                    MessageDialogs.showThrowableError(shell, "Failed to save task",
                            "The task was not saved. Please try saving it using " +
                            "the \"Save task as\" button.", ex);
                    taskId = revisedOpId;
                    return false;
                }
            }
        }
    }

    /**
     * Overloaded
     * @param showSaveDialog   whether or not to show the saved dialog
     * @param replace          replace flag passed to the repository
     * @param name             name
     * @return DataItem
     */
    public DataItem saveAs(boolean showSaveDialog, boolean replace, String name) {
        if (!validate(SaveOption.SAVE)) {
            return null;
        }

        WindowOpener.activate(AppWindow.getInstance(), shell);

        // Define the onSaved consumer
        Consumer onSaved = new Consumer<DataItem>() {
            @Override public void accept(DataItem dataItem) {
                taskName = dataItem.getName();
                taskId = dataItem.getId();
                collectionId = dataItem.getCollectionId();
                TaskController.this.onSaved.accept(dataItem);
                if(showSaveDialog) {
                    TaskSavedDialog dlg = new TaskSavedDialog(shell);
                    if (dlg.open() == Window.OK) {
                        DTabFolder cw = tabHost.getActiveTab().getFolder();
                        // The tasks tab may be missing for this connection; then the saved item is
                        // not shown.
                        TasksTab tasksTab = AppWindow.getInstance().getTasksTabIn(cw);
                        if(tasksTab != null) {
                            tasksTab.showTask(dataItem);
                        }
                    }
                }
            }
        };

        // Defined the onError consumer
        Consumer onError = new Consumer<Exception>() {
            @Override public void accept(Exception ex) {
                MessageDialogs.showThrowableError(shell, "Failed to Save Task", "The task was not saved.", ex);
            }
        };

        // Start the save task call
        return TaskRepository.getInstance().saveTaskAs(shell, taskCreator, taskModel, replace, name, onSaved, onError);
    }

    /**
     * Getter
     * @return taskId
     */
    public UUID getTaskId() { return taskId; }

    /**
     * Getter
     * @return name
     */
    public String getTaskName() { return taskName; }

    /**
     * Setter
     * @param name     name
     */
    public void setTaskName(String name) { taskName = name; }

    /**
     * Setter
     * @param sh shell
     */
    public void setShell(Shell sh) {
        this.shell = sh;
    }

    /**
     * Opens a task file chosen by the user, adds it to the saved tasks and opens it in a tab
     */
    public void openFromDisk() {
        org.eclipse.swt.widgets.FileDialog dialog = new org.eclipse.swt.widgets.FileDialog(shell, org.eclipse.swt.SWT.OPEN);
        dialog.setText("Open Task from Disk");
        dialog.setFilterExtensions(new String[] { "*.task", "*" });
        String file = dialog.open();
        if (file == null) {
            return;
        }
        try {
            DataItem item = TaskRepository.getInstance().importTask(java.nio.file.Path.of(file));
            TabItem tab = tabHost.getActiveTab();
            OpenTabManager.getInstance().open(tab == null ? null : tab.getFolder().getManager(), -1, item);
        } catch (Exception ex) {
            MessageDialogs.showThrowableError(shell, "Open Task from Disk", "The task could not be opened.", ex);
        }
    }

    /**
     * Writes the current configuration as a task file chosen by the user
     */
    public void saveToDisk() {
        if (!validate(SaveOption.SAVE)) {
            return;
        }
        org.eclipse.swt.widgets.FileDialog dialog = new org.eclipse.swt.widgets.FileDialog(shell, org.eclipse.swt.SWT.SAVE);
        dialog.setText("Save Task to Disk");
        dialog.setFilterExtensions(new String[] { "*.task" });
        dialog.setFileName((Strings.isNullOrEmpty(taskName) ? taskModel.getType() : taskName) + ".task");
        dialog.setOverwrite(true);
        String file = dialog.open();
        if (file == null) {
            return;
        }
        try {
            DataItem item = (DataItem) taskCreator.apply(Strings.isNullOrEmpty(taskName) ? taskModel.getDescription() : taskName, false);
            TaskRepository.getInstance().exportTask(item, java.nio.file.Path.of(file));
        } catch (Exception ex) {
            MessageDialogs.showThrowableError(shell, "Save Task to Disk", "The task was not saved.", ex);
        }
    }

    /**
     * Loads the scheduler dialog
     */
    public void scheduleTask() {
        // Scheduling needs a saved, up-to-date task; answering anything but "Yes" (index 0)
        // cancels.
        if(Strings.isNullOrEmpty(taskName) || (boolean)hasUnsavedChanges.get()) {
            int response = MessageDialogs.showChoice(shell, "", "In order to schedule the " +
                    "task's execution it must first be saved. Do you want to continue?", 5,
                    new String[] { "Yes", "No" }, 0);
            if(response != 0) {
                return;
            }
            // The save result is ignored; if it fails the lookup below may find no match and no
            // dialog opens.
            save(false);
        }

        // Get the item in question; a task loaded into the tab has no id here yet, so it is found by
        // its name and type
        List<DataItem> items = TaskRepository.getInstance().getTasks().stream().filter(s -> taskId != null ? s.getId().equals(taskId)
                : s.getName().equals(taskName) && s.getType() == taskModel).toList();
        if(items.size() == 1) {
            DataItem item = items.get(0);
            TaskScheduler.INSTANCE.openScheduleDialog(item, shell);
        }
    }
}
