/*
 * Refreshes the application window's state whenever a control it is attached to gains focus.
 */
package t3.eldanex.gui.storedfunctions;

import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;

class PanelFocusListener extends FocusAdapter {
	final FunctionManagerPanel panel;


	PanelFocusListener(FunctionManagerPanel manager) {
		panel = manager;
	}

	@Override
	public void focusGained(FocusEvent event) {
		panel.refreshWindowState();
	}
}
