/*
 * Tab that hosts the local tasks panel and forwards its public calls to it. The constructor lays
 * out the tab, creates the panel inside setupLayout, and registers refreshData as a pending task
 * with the application window, unregistering it when the tab is disposed. The static create method
 * adds an initState call after construction, and the restore constructor finishes with
 * completeRestore. Saving state wraps the panel in a TabState.
 */
package t3.tasks.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

import app.eldanex.gui.AppWindow;
import t3.model.DataItem;
import app.utils.AskQuestionFactory;
import t3.utils.state.CompositeBase;
import t3.utils.state.CompositeKind;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.tabs.TabContent;

public class TasksTab extends TabContent implements AskQuestionFactory {
	private LocalTasksPanel taskPanel = null;

	private static final String TAB_NAME = "TasksTab";

	public static TasksTab create(Composite container) {
		TasksTab tasksTab = new TasksTab(container);
		tasksTab.initState();
		return tasksTab;
	}

	public TasksTab(Composite parent) {
		super(parent, SWT.NONE);

		setupLayout(this);

		// The same Runnable instance is used for adding and removing, so the removal on dispose
		// matches the registered task; a second method reference would be a different object.
		Runnable refreshData = this::refreshData;

		AppWindow.getInstance().addPendingTask(refreshData);
		this.addDisposeListener(e ->
			AppWindow.getInstance().removePendingTask(refreshData)
		);
	}

	/**
	 * Takes the parent composite from the "parent" entry of the given kind, then completes the
	 * restore once the normal construction is done.
	 */
	public TasksTab(TabState state, CompositeKind parent) {
		this((Composite) parent.get("parent"));

		completeRestore();
	}

	/**
	 * Always reports a clean tab.
	 */
	public boolean isDirty() {
		return false;

	}

	public void setupLayout(Composite parent) {
		parent.setLayoutData(GridDataBuilder.fillDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).build());

		parent.setLayout(GridLayoutBuilder.fillDefaults().margins(0, 0).build());

		// Assigns taskPanel, which every delegating method below relies on being non-null.
		taskPanel = LocalTasksPanel.create(this);
    }

	public void showTask(DataItem item) {
		taskPanel.showItem(item);
	}

	public void reloadTasks() {
		taskPanel.reloadTasks();
	}

	public void refreshData() {
		taskPanel.refreshData();
	}

	@Override
	public void refresh() {
		// Delegates to refreshData, the same work the pending task runs.
		refreshData();

	}

	public LocalTasksPanel getTaskPanel() {
		return taskPanel;
	}

	public TabState saveState() {
		TabState state = new TabState();
		state.setTaskPanel(taskPanel);
		return state;
	}

	@Override
	public CompositeBase getState() {
		return saveState();
	}
}
