package t3.tasks.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * The "Save to disk" item of the save menu: writes the task to a file of the user's choice.
 */
class SaveToDiskListener extends SelectionAdapter {
	final TaskToolBar owner;

	SaveToDiskListener(TaskToolBar owner) {
		this.owner = owner;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		// Choosing the file and writing it are left to the toolbar's task context.
		owner.taskContext.saveToDisk();
	}
}
