/*
 * Applies pending edits first so isValid sees the latest inputs, then closes with code 0 only when
 * valid; otherwise the dialog stays open.
 */
package t3.tasks.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class OkSelectionListener extends SelectionAdapter {
	final TaskListView dialog;
	
	OkSelectionListener(TaskListView dialog) {
		this.dialog = dialog;
	}
	
	@Override
	public void widgetSelected(SelectionEvent event) {
		dialog.applyChanges();
        if (dialog.isValid()) {
            dialog.setReturnCode(0);
            dialog.close();
        }
	}
}
