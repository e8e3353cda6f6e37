/*
 * Closes the info popup when the mouse leaves a control unless the cursor is now over its shell,
 * name label or learn-more label.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

class PopupExitListener extends MouseTrackAdapter {
	
	final InfoPopup popup;
	
	PopupExitListener(InfoPopup popup) {
		this.popup = popup;
	}
	
	@Override
	public void mouseExit(MouseEvent event) {
		Control source = Display.getCurrent().getCursorControl();
		if ((source != popup.shell) && (source != popup.nameLabel) && (source != popup.learnMoreLabel)) {
			// asyncExec defers disposal until the current event finishes.
			Display.getCurrent().asyncExec(() -> popup.dispose());
		}
	}
}
