package t3.tasks.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * The "Save task" item of the save menu.
 */
class SaveTaskItemListener extends SelectionAdapter {
	final TaskToolBar owner;

	SaveTaskItemListener(TaskToolBar owner) {
		this.owner = owner;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		// The same save(true) as SaveTaskListener, so both listeners save alike.
		owner.taskContext.save(true);
	}
}
