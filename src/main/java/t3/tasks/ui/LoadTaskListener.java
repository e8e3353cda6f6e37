package t3.tasks.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Loads a saved task into the active tab.
 */
class LoadTaskListener extends SelectionAdapter {
	final TaskToolBar owner;

	LoadTaskListener(TaskToolBar owner) {
		this.owner = owner;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		// Loading is left to the toolbar's task context; this listener keeps no state.
		owner.taskContext.load();
	}
}
