package t3.eldanex.gui.roles;

import org.eclipse.swt.widgets.Shell;

import app.utils.connman.MongoServerConnection;
import t3.eldanex.gui.roles.dialogs.DialogMode;
import t3.eldanex.gui.roles.dialogs.RoleDialog;
import t3.utils.access.Role;
import t3.utils.data.UsersAndRolesService;

/** A role dialog opened on a role that another role refers to, read from the server. */
class ReferencedRoleDialog extends RoleDialog {

	/**
	 * The mode is fixed here. Editable gives EDIT_2_6, and anything else gives VIEW_2_6.
	 */
	ReferencedRoleDialog(Shell parent, boolean editable, UsersAndRolesService usersAndRolesService) {
		super(parent, usersAndRolesService, editable ? DialogMode.EDIT_2_6 : DialogMode.VIEW_2_6);
	}

	void setItem(Role role) {
		setRole(role);
	}

	/** The connection to read the role from; the role keeps its own database. */
	void setTarget(MongoServerConnection connection, String database) {
		setConnection(connection);
	}
}
