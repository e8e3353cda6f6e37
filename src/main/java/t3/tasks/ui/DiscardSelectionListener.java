/*
 * Closes the save-choice dialog with return code 0, storing DiscardAndContinue in its taskConfig
 * before closing so it can be read afterwards.
 */
package t3.tasks.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class DiscardSelectionListener extends SelectionAdapter {
	final SaveChoiceDialog dialog;
	
	DiscardSelectionListener(SaveChoiceDialog dialog) {
		this.dialog = dialog;
	}
	
	@Override
	public void widgetSelected(SelectionEvent event) {
		dialog.setReturnCode(0);
		dialog.taskConfig = DiscardChoice.DiscardAndContinue;
		dialog.close();
	}
}
