/*
 * Disposes the given info popup on any mouse press on the control it listens to.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

class PopupMouseListener extends MouseAdapter {

	final InfoPopup popup;

	PopupMouseListener(InfoPopup popup) {
		this.popup = popup;
	}

	@Override
	public void mouseDown(MouseEvent event) {
		popup.dispose();
	}
}
