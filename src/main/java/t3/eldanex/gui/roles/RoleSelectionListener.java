/*
 * Each selection change it is registered for makes the roles tab recompute its buttons via
 * updateButtons; the event's contents are ignored.
 */
package t3.eldanex.gui.roles;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;

/** Enables the buttons for the selected roles. */
class RoleSelectionListener implements ISelectionChangedListener {

	final RolesTab tab;

	RoleSelectionListener(RolesTab tab) {
		this.tab = tab;
	}

	@Override
	public void selectionChanged(SelectionChangedEvent event) {
		tab.updateButtons();
	}
}
