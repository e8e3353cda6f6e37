/*
 * Forwards a click of the edit button to the roles tab's editRole; the listener keeps no state
 * beyond the tab it was given.
 */
package t3.eldanex.gui.roles;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Edits (or views) the selected role.
 */
class EditRoleListener extends SelectionAdapter {

	final RolesTab tab;

	EditRoleListener(RolesTab tab) {
		this.tab = tab;
	}

	@Override
	public void widgetSelected(SelectionEvent event) {
		tab.editRole();
	}
}
