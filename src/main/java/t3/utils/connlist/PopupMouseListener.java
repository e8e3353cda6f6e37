/*
 * Hides the reorder popup on any mouse button press on the popup shell it is attached to.
 */
package t3.utils.connlist;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

class PopupMouseListener extends MouseAdapter {
	final ConnectionDropdown dropdown;

	PopupMouseListener(ConnectionDropdown dropdown) {
		this.dropdown = dropdown;
	}

	public void mouseDown(MouseEvent e) {
		dropdown.hidePopup();
	}
}
