/*
 * Ends the save-choice dialog with return code 1 and closes it, leaving the dialog's taskConfig
 * field as it was.
 */
package t3.tasks.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class CancelSelectionListener extends SelectionAdapter {
	final SaveChoiceDialog dialog;
	
	CancelSelectionListener(SaveChoiceDialog dialog) {
		this.dialog = dialog;
	}
	
	@Override
	public void widgetSelected(SelectionEvent event) {
		dialog.setReturnCode(1);
		dialog.close();
	}
}
