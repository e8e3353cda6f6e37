/*
 * Forwards a click of the remove button to the roles tab's removeRoles; the listener keeps no
 * state beyond the tab it was given.
 */
package t3.eldanex.gui.roles;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Removes the selected user-defined roles.
 */
class RemoveRoleListener extends SelectionAdapter {

	final RolesTab tab;

	RemoveRoleListener(RolesTab tab) {
		this.tab = tab;
	}

	@Override
	public void widgetSelected(SelectionEvent event) {
		tab.removeRoles();
	}
}
