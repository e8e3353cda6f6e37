package t3.tasks.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Opens a task file and loads it in a tab.
 */
class OpenFromDiskListener extends SelectionAdapter {
	final TaskToolBar owner;

	OpenFromDiskListener(TaskToolBar owner) {
		this.owner = owner;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		// Both picking the file and loading it are left to the task context.
		owner.taskContext.openFromDisk();
	}
}
