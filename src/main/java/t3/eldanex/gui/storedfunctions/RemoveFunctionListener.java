package t3.eldanex.gui.storedfunctions;

import java.util.Arrays;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.gui.connection.MessageDialogs;

/**
 * Removes the functions selected in the list, after asking.
 */
class RemoveFunctionListener extends SelectionAdapter {

	final FunctionManagerPanel panel;

	RemoveFunctionListener(FunctionManagerPanel panel) {
		this.panel = panel;
	}

	@Override
	public void widgetSelected(SelectionEvent event) {
		// A disabled list shows only a hint, so there is nothing to remove.
		if (!panel.functionList.isEnabled()) {
			return;
		}
		// One selection goes through confirmRemoveFunction; several go to removeFunctions
		// together.
		if (panel.functionList.getSelectionCount() == 1) {
			panel.confirmRemoveFunction(panel.functionList.getSelection()[0]);
		} else if (panel.functionList.getSelectionCount() > 1) {
			panel.removeFunctions(Arrays.asList(panel.functionList.getSelection()));
		} else {
			// With nothing selected the user is only told; nothing is removed.
			MessageDialogs.showInfo(panel.getShell(), "Remove function(s)", "Please select the function you would like to remove.");
		}
	}
}
