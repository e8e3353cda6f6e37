package t3.tasks.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.tasks.CopyProgressRunner;

/**
 * Resets the runner before refreshing, so the view shows the state after the reset.
 */
class ResetListener extends SelectionAdapter {
	final CopyProgressRunner runner;
	final TaskListView owner;
	ResetListener(TaskListView owner, CopyProgressRunner runner) {
		this.owner = owner;
		this.runner = runner;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		runner.reset();
		owner.refresh();
	}
}
