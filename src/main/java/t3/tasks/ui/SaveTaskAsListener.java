/*
 * Toolbar handler that starts a save-as through the owner's task context, passing true, false and
 * null.
 */
package t3.tasks.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Saves the task under a new name.
 */
class SaveTaskAsListener extends SelectionAdapter {
	final TaskToolBar owner;

	SaveTaskAsListener(TaskToolBar owner) {
		this.owner = owner;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		owner.taskContext.saveAs(true, false, null);
	}
}
