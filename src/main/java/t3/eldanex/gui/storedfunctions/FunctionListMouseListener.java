/*
 * Turns a double-click on the panel's function list into opening that function through the panel.
 */
package t3.eldanex.gui.storedfunctions;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

/**
 * Opens the function that is double-clicked in the list.
 */
class FunctionListMouseListener extends MouseAdapter {

	final FunctionManagerPanel panel;

	FunctionListMouseListener(FunctionManagerPanel panel) {
		this.panel = panel;
	}

	@Override
	public void mouseDoubleClick(MouseEvent event) {
		// With no item or several items selected, the double-click does nothing.
		if (panel.functionList.isEnabled() && panel.functionList.getSelectionCount() == 1) {
			panel.selectOrLoadFunction(panel.functionList.getSelection()[0]);
		}
	}
}
