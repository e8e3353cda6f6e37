/*
 * Closes the save-choice dialog after setting the OK return code and recording SaveAndContinue as
 * the choice, so a caller reading them after close sees both.
 */
package t3.tasks.ui;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class SaveCloseListener extends SelectionAdapter {
	final SaveChoiceDialog dialog;


	SaveCloseListener(SaveChoiceDialog dialog) {
		this.dialog = dialog;
	}


	@Override
	public void widgetSelected(SelectionEvent e) {

		dialog.setReturnCode(Window.OK);
		dialog.taskConfig = DiscardChoice.SaveAndContinue;
		dialog.close();
	}
}
