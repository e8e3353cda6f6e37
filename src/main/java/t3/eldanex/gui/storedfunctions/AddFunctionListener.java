/*
 * Opens a tab for a new function in the given FunctionManagerPanel when the control it listens to
 * is selected.
 */
package t3.eldanex.gui.storedfunctions;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Opens an empty tab for a new function.
 */
class AddFunctionListener extends SelectionAdapter {

	final FunctionManagerPanel panel;

	AddFunctionListener(FunctionManagerPanel panel) {
		this.panel = panel;
	}

	@Override
	public void widgetSelected(SelectionEvent event) {
		panel.openNewFunctionTab();
	}
}
