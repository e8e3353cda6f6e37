/*
 * On selection, logs a run telemetry entry with the task model type, the stored task name and the
 * flag true, then calls run on the toolbar's task context.
 */
package t3.tasks.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.logging.TelemetryReporter;

class RunTaskListener extends SelectionAdapter {
	final String taskName;
	final TaskToolBar owner;
	RunTaskListener(TaskToolBar owner, String n) {
		this.owner = owner;
		taskName = n;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		TelemetryReporter.INSTANCE.logRunTaskUnits(owner.taskContext.getTaskModel().getType(), taskName, true);
		owner.taskContext.run();
	}
}
