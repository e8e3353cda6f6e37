package t3.eldanex.gui.storedfunctions;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Reads the list of functions from the database again.
 */
class RefreshFunctionListener extends SelectionAdapter {

	final FunctionManagerPanel panel;

	RefreshFunctionListener(FunctionManagerPanel panel) {
		this.panel = panel;
	}

	@Override
	public void widgetSelected(SelectionEvent event) {
		panel.refreshFunctionList();
	}
}
