/*
 * On selection, resets the LastRunRecord and then refreshes the TaskListView, so the view is
 * redrawn after the reset has taken effect.
 */
package t3.tasks.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.tasks.LastRunRecord;

class ResetListener extends SelectionAdapter {
	final LastRunRecord runner;
	final TaskListView owner;
	ResetListener(TaskListView owner, LastRunRecord runner) {
		this.owner = owner;
		this.runner = runner;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		runner.reset();
		owner.refresh();
	}
}
