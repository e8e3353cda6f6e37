package t3.eldanex.gui.roles;

import t3.eldanex.gui.roles.dialogs.RoleDialog;

/** Gives a button of a role section the dialog whose action it runs. */
class RoleActionHolder {

	/**
	 * Named tab, but it holds the role dialog.
	 */
	final RoleDialog tab;

	RoleActionHolder(RoleDialog tab) {
		this.tab = tab;
	}
}
