/*
 * Pushes the dialog's current inputs through applyChanges() on every selection, without closing or
 * validating the dialog.
 */
package t3.tasks.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class UpdateSelectionListener extends SelectionAdapter {
	final TaskListView dialog;

	UpdateSelectionListener(TaskListView dialog) {
		this.dialog = dialog;
	}
	@Override
	public void widgetSelected(SelectionEvent e) {
		dialog.applyChanges();
	}
}
