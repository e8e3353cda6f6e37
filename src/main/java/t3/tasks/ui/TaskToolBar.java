/*
 * Builds the task editor's toolbar strip in a fixed order: caller-supplied left items, then, when
 * the tasks feature is available, open, load, save and save-as items, then a schedule item if
 * scheduling is available, the always-present run item, an optional run-selection item, and
 * finally caller-supplied right items. Left and right items are recorded in an item registry keyed
 * by their text, which backs findItem and the bulk enabling in setActionsEnabled. The save pop-up
 * menu is built before the save item, because the menu's existence decides whether that item gets
 * a drop-down arrow. Change listeners are plain Runnables notified from a copy of their list.
 */
package t3.tasks.ui;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import t3.menu.ServerMenus;
import app.utils.Feature;
import app.utils.PermissionChecker;
import t3.utils.gui.ActionMenuItem;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.actions.MenuAction;
import t3.utils.keys.KeyBindings;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.ToolBarFinder;

public class TaskToolBar extends Composite {
	/**
	 * Holds Runnable change listeners; notifyListeners iterates over a copy of this list.
	 */
	private final List listeners = new ArrayList();
	private ToolBar toolBar;
	private ToolItem loadTaskItem, openItem;
	ToolItem saveTaskItem;
	private ToolItem saveTaskAsItem;
	private ToolItem runItem;
	private ToolItem scheduleItem;
	/**
	 * Receives only the non-placeholder left and right items, keyed by their text.
	 */
	private ItemRegistry itemRegistry;
	/**
	 * Stays null unless disk saving or tools integration is available; getSaveItemStyle reads it.
	 */
	Menu saveMenu;
	final TaskController taskContext;
    private final TaskFeatures features;

    /**
     * exportMode adds the load item and singleCollectionMode adds the run-selection item;
     * leftItems and rightItems are lists of EventHub entries.
     */
    TaskToolBar(Composite parent, int style, TaskController taskContext, boolean exportMode, String runButtonText,
                boolean singleCollectionMode, String runSelectionButtonText, List leftItems, List rightItems,
                TaskFeatures features, boolean showRunSelection) {

		super(parent, style);
		this.taskContext = taskContext;
        this.features = features;

        // Created before buildItems, which adds the left and right items to it.
        itemRegistry = new ItemRegistry(this);

        setLayout(GridLayoutBuilder.fillDefaults().build());

        buildItems(exportMode, runButtonText, singleCollectionMode, runSelectionButtonText, leftItems, rightItems, showRunSelection);
    }

    private void buildItems(boolean exportMode, String runButtonText, boolean singleCollection,
                            String runSelectionButtonText, List leftItems, List rightItems,
                            boolean showRunSelection) {

        toolBar = (ToolBar) ToolBarFinder.INSTANCE.createToolBar(this);
        toolBar.setLayoutData(GridDataBuilder.swtDefaults().build());


        // A placeholder entry becomes a separator and is not registered; every other entry becomes
        // a push item wired to a ToolbarItemListener and registered under its text.
        for ( EventHub item : (List<EventHub>) leftItems) {

            if (item.placeholder) {
                SwtUtils.addSeparator(toolBar);
                continue;
            }

            ToolItem withItem = new ToolItem(toolBar, SWT.PUSH);
            withItem.setText(item.text);
            withItem.setImage(item.image);
            ToolbarItemListener listener = new ToolbarItemListener(this, item);
            withItem.addSelectionListener(listener);

            itemRegistry.addItem(withItem.getText(), withItem);
        }

        // Without the tasks feature none of the open, load, save or save-as items are created, so
        // saveTaskItem and saveTaskAsItem stay null.
        if (PermissionChecker.isFeatureAvailable(Feature.TASKS)) {

            // The open item is added only when disk use is allowed, matching the disk entry in the
            // save menu.
            if (features.canUseDisk()) {
                openItem = new ToolItem(toolBar, SWT.PUSH);
                openItem.setImage(IconRegistry.getImage(IconKey.Open));
                openItem.setText("Open from disk");
                openItem.setToolTipText("Opens and loads a configuration from disk");
                openItem.addSelectionListener(new OpenFromDiskListener(this));
            }

            // Has to run before the save item is built, since getSaveItemStyle reads saveMenu to
            // choose between push and drop-down style.
            createSaveMenu();

            if (exportMode) {
                loadTaskItem = new ToolItem(toolBar, SWT.PUSH);
                loadTaskItem.setImage(IconRegistry.getImage(IconKey.OpenTask));
                loadTaskItem.setText("Load task");
                loadTaskItem.addSelectionListener(new LoadTaskListener(this));
                KeyBindings.bind(loadTaskItem, "Load a previously saved Task", MenuAction.MAIN_MENU_TASK_LOAD_TASK);
            }


            saveTaskItem = new ToolItem(toolBar, getSaveItemStyle());
            saveTaskItem.setImage(IconRegistry.getImage(IconKey.SaveAsTask));
            saveTaskItem.setText("Save task");
            saveTaskItem.addSelectionListener(new SaveTaskListener(this));
            KeyBindings.bind(saveTaskItem, "Save the current configuration as a Task to be executed later", MenuAction.MAIN_MENU_TASK_SAVE_TASK);


            saveTaskAsItem = new ToolItem(toolBar, SWT.PUSH);
            saveTaskAsItem.setImage(IconRegistry.getImage(IconKey.SaveAsTask));
            saveTaskAsItem.setText("Save task as");
            saveTaskAsItem.addSelectionListener(new SaveTaskAsListener(this));
            KeyBindings.bind(saveTaskAsItem, "Save the current configuration as...", MenuAction.MAIN_MENU_TASK_SAVE_TASK_AS);

            SwtUtils.addSeparator(toolBar);
        }


        if (PermissionChecker.isFeatureAvailable(Feature.TASK_SCHEDULING)) {


            ToolItem scheduleItem = new ToolItem(toolBar, SWT.PUSH);
            scheduleItem.setImage(IconRegistry.getImage(IconKey.TasksSchedule));
            scheduleItem.setText("Schedule");
            scheduleItem.setToolTipText("Schedule the current task configuration");
            scheduleItem.addSelectionListener(new ScheduleListener(this));
            SwtUtils.addSeparator(toolBar);

        }

        // Added whatever the permissions are, which is why setActionsEnabled touches it without a
        // dispose check.
        runItem = new ToolItem(toolBar, SWT.PUSH);
        runItem.setImage(IconRegistry.getImage(IconKey.Run));
        runItem.setToolTipText(runButtonText);
        runItem.setText(runButtonText);


        RunTaskListener runTaskActionListener = new RunTaskListener(this, runButtonText);
        runItem.addSelectionListener(runTaskActionListener);


        // The run-selection item is not stored or registered, so setActionsEnabled does not change
        // it.
        if (singleCollection) {


            ToolItem runSelectionItem = new ToolItem(toolBar, SWT.PUSH);
            runSelectionItem.setImage(IconRegistry.getImage(IconKey.RunSelection));
            runSelectionItem.setToolTipText(runSelectionButtonText);
            runSelectionItem.setText(runSelectionButtonText);
            runSelectionItem.addSelectionListener(new RunSelectionListener(this, runSelectionButtonText));

        }

        // Same handling as the left items, except each pressed item is wired to an
        // EventForwardListener.
        for (EventHub item : (List<EventHub>) rightItems) {

            if (item.placeholder) {
                SwtUtils.addSeparator(toolBar);
                continue;
            }

            ToolItem withItem = new ToolItem(toolBar, SWT.PUSH);
            withItem.setText(item.text);
            withItem.setImage(item.image);

            EventForwardListener eventForwardListener = new EventForwardListener(this, item);
            withItem.addSelectionListener(eventForwardListener);

            itemRegistry.addItem(withItem.getText(), withItem);
        }

    }

	// the save item gets a drop-down arrow once a save menu exists
	private int getSaveItemStyle() {
		return saveMenu == null ? SWT.PUSH : SWT.DROP_DOWN;
	}


	/**
	 * Builds the menu only when at least one extra save target exists; with neither disk nor
	 * tools, saveMenu stays null and the save item is a plain push button.
	 */
	private void createSaveMenu() {
        boolean saveToDisk = features.canUseDisk();
        boolean withTools = features.supports(ServerMenus::isToolsIntegrationAvailable);
        if (saveToDisk || withTools)
			populateSaveMenu(saveToDisk, withTools);
	}


	private void populateSaveMenu(boolean saveToDisk, boolean withTools) {

		// The pop-up is parented to the shell rather than this composite, so the dispose listener
		// below disposes it together with the toolbar.
		saveMenu = new Menu(getShell(), SWT.POP_UP);
        addDisposeListener( e-> saveMenu.dispose() );
        SwtUtils.attachMenu(this, saveMenu);

		// "Save task" is always the first entry, followed by the optional disk entry and then any
		// remote entries.
		ActionMenuItem saveItem = new ActionMenuItem(saveMenu, SWT.PUSH);
		saveItem.setText("Save task");
		saveItem.addSelectionListener(new SaveTaskItemListener(this));

		if (saveToDisk) {
			ActionMenuItem saveToDiskItem = new ActionMenuItem(saveMenu, SWT.PUSH);
			saveToDiskItem.setText("Save to disk");
			saveToDiskItem.addSelectionListener(new SaveToDiskListener(this));
		}

		if (withTools)
			RemoteSaveEntries.addItems(saveMenu, features.getMenuContext());
	}


	/**
	 * Looks up only items the registry holds, which here are the left and right caller items;
	 * built-in items such as run are not found this way.
	 */
	public ToolItem findItem(String text) {

		return itemRegistry.getItem(text);
	}

	/**
	 * Enables or disables the save, save-as and run items and every registered item; the open,
	 * load, schedule and run-selection items keep their current state.
	 */
	public void setActionsEnabled(boolean actionsEnabled) {

		// The save items exist only with the tasks feature, hence the dispose check before
		// touching them.
		if (!SwtUtils.isDisposed(saveTaskItem)) {
			saveTaskItem.setEnabled(actionsEnabled);
		}

		if (!SwtUtils.isDisposed(saveTaskAsItem)) {
			saveTaskAsItem.setEnabled(actionsEnabled);
		}

		runItem.setEnabled(actionsEnabled);

		itemRegistry.forEach((Consumer<ToolItem>) x -> x.setEnabled(actionsEnabled));
	}


	public void addChangeListener(Runnable listener) {
		listeners.add(listener);
	}


	public void removeChangeListener(Runnable listener) {
		listeners.remove(listener);
	}


	/**
	 * Iterating over a copy lets a listener add or remove listeners while it runs without
	 * disturbing the loop.
	 */
	private void notifyListeners() {

		for (Iterator it = new ArrayList(listeners).iterator(); it.hasNext(); ) {

			Runnable runnable = (Runnable) it.next();
			runnable.run();
		}
	}

	public ToolBar getToolBar() {
		return toolBar;
	}
}
