package t3.tasks.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Saves the task, asking for a name the first time.
 */
class SaveTaskListener extends SelectionAdapter {
	final TaskToolBar owner;

	SaveTaskListener(TaskToolBar owner) {
		this.owner = owner;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		// The same save(true) as the "Save task" item of the save menu.
		owner.taskContext.save(true);
	}
}
