/*
 * Selection listener that asks the toolbar's task context to schedule the task, via scheduleTask,
 * on each selection.
 */
package t3.tasks.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ScheduleListener extends SelectionAdapter {
	final TaskToolBar owner;

	ScheduleListener(TaskToolBar owner) {
		this.owner = owner;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		owner.taskContext.scheduleTask();
	}
}
