/*
 * Forwards a click of the add button to the roles tab's addRole, which does all the work.
 */
package t3.eldanex.gui.roles;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Adds a role.
 */
class AddRoleListener extends SelectionAdapter {

	final RolesTab tab;

	AddRoleListener(RolesTab tab) {
		this.tab = tab;
	}

	@Override
	public void widgetSelected(SelectionEvent event) {
		tab.addRole();
	}
}
