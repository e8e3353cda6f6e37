package app.eldanex.gui;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

/**
 * Closes the global toolbar's tooltip popup when a tool is pressed.
 */
class ToolBarMouseListener extends MouseAdapter {

	@Override
	public void mouseDown(MouseEvent e) {
		// Pressing a tool hides the popup so it does not stay over the tool's action.
		GlobalToolBar.hideTooltip();
	}
}
