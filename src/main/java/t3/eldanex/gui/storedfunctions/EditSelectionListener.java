/*
 * Handles the Edit item of the function list's context menu by opening editors for the selected
 * names. Several names go to loadFunctions, one goes to selectOrLoadFunction, and none shows a
 * prompt to pick a function.
 */
package t3.eldanex.gui.storedfunctions;

import java.util.Arrays;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.gui.connection.MessageDialogs;

class EditSelectionListener extends SelectionAdapter {
	final FunctionManagerPanel panel;


	EditSelectionListener(FunctionManagerPanel manager) {
		panel = manager;
	}

	@Override
	public void widgetSelected(SelectionEvent event) {
		super.widgetSelected(event);

		// A disabled list holds only a placeholder entry, such as "Loading..." or the empty-list
		// hint, so nothing is opened from it.
		if (panel.functionList.isEnabled()) {
			if (panel.functionList.getSelectionCount() > 1) {
				panel.loadFunctions(Arrays.asList(panel.functionList.getSelection()));
			} else if (panel.functionList.getSelectionCount() == 1) {
				panel.selectOrLoadFunction(panel.functionList.getSelection()[0]);
			} else {
				MessageDialogs.showInfo(panel.getShell(), "Edit function(s)",
						"Please select the function you would like to edit.");
			}
		}
	}
}
