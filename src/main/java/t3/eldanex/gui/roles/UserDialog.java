/*
 * Lets a user's name, password and roles be entered in one modal dialog, and saves them through
 * the given service when OK is pressed. The dialog keeps the result of user.copy(). The Grant and
 * Revoke buttons change that object in place, and getUser hands it back. The role list widget is
 * rebuilt from that object after each change, so its rows follow the order of getRoles().
 * okPressed checks the input, calls createUser or updateUser, and closes the dialog only if the
 * call did not throw.
 */
package t3.eldanex.gui.roles;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import app.utils.connman.MongoServerConnection;
import t3.utils.access.Role;
import t3.utils.access.UserInfo;
import t3.utils.data.UsersAndRolesService;
import t3.utils.gui.connection.MessageDialogs;

/**
 * Adds a user to a database, or changes the roles (and, if typed, the password) of one. OK runs
 * createUser or updateUser on the server.
 */
public class UserDialog extends Dialog {

	private final UsersAndRolesService manager;
	private final MongoServerConnection connection;
	/**
	 * True when adding a new user: the name becomes editable, a password is required, and OK calls
	 * createUser instead of updateUser.
	 */
	private final boolean adding;
	private final UserInfo user;

	private Text nameText;
	private Text passwordText;
	private org.eclipse.swt.widgets.List roleList;

	public UserDialog(Shell parent, UsersAndRolesService manager, MongoServerConnection connection, UserInfo user, boolean adding) {
		super(parent);
		this.manager = manager;
		this.connection = connection;
		this.user = user.copy();
		this.adding = adding;
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	/**
	 * After OK this holds the name and roles as saved; UsersTab reads the name from it to reselect
	 * the user in its table.
	 */
	public UserInfo getUser() {
		return user;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(adding ? "Add User" : "Edit User");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		// Three columns: a label, then a field spanning the other two; the roles row instead holds
		// the label, the list and a column of buttons.
		area.setLayout(new GridLayout(3, false));
		new Label(area, SWT.NONE).setText("User name:");
		nameText = new Text(area, SWT.BORDER | SWT.SINGLE);
		nameText.setText(user.getName() == null ? "" : user.getName());
		// In edit mode the name can't be typed in, yet okPressed still reads the user's name back
		// from this field.
		nameText.setEditable(adding);
		nameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		new Label(area, SWT.NONE).setText(adding ? "Password:" : "New password:");
		passwordText = new Text(area, SWT.BORDER | SWT.SINGLE | SWT.PASSWORD);
		passwordText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		Label rolesLabel = new Label(area, SWT.NONE);
		rolesLabel.setText("Roles:");
		rolesLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.TOP, false, false));
		roleList = new org.eclipse.swt.widgets.List(area, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL);
		GridData listData = new GridData(SWT.FILL, SWT.FILL, true, true);
		listData.heightHint = 120;
		listData.widthHint = 300;
		roleList.setLayoutData(listData);
		Composite buttons = new Composite(area, SWT.NONE);
		buttons.setLayout(new GridLayout(1, true));
		Button add = new Button(buttons, SWT.PUSH);
		add.setText("Grant...");
		add.addListener(SWT.Selection, event -> grantRole());
		Button remove = new Button(buttons, SWT.PUSH);
		remove.setText("Revoke");
		remove.addListener(SWT.Selection, event -> revokeRoles());
		showRoles();
		return area;
	}

	/**
	 * Rebuilds the list as "name@database" rows; revokeRoles maps selected row indices straight
	 * back to getRoles(), so both must keep the same order.
	 */
	private void showRoles() {
		roleList.removeAll();
		for (Object value : user.getRoles()) {
			Role role = (Role) value;
			roleList.add(role.getName() + "@" + role.getDatabase());
		}
	}

	private void grantRole() {
		InputDialog dialog = new InputDialog(getShell(), "Grant Role", "Role (name, or name@database):", "read",
				value -> value.isBlank() ? "Enter a role name" : null);
		if (dialog.open() != Window.OK) {
			return;
		}
		String value = dialog.getValue().trim();
		// The last '@' splits name from database: "readWrite@admin" gives readWrite on admin,
		// "a@b@c" gives a@b on c, and "read" (or "@x", where at is 0) uses the user's own
		// database.
		int at = value.lastIndexOf('@');
		user.addRole(at > 0 ? new Role(value.substring(0, at), value.substring(at + 1)) : new Role(value, user.getDatabase()));
		showRoles();
	}

	private void revokeRoles() {
		List<Role> selected = new ArrayList<>();
		// Collect every selected role before removing any, so the indices still point into the
		// unchanged role list.
		for (int index : roleList.getSelectionIndices()) {
			selected.add((Role) user.getRoles().get(index));
		}
		user.removeRoles(selected);
		showRoles();
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, adding ? "Add User" : "Save", true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected void okPressed() {
		// The name is read back and trimmed before the check; a password is required only when
		// adding, and when editing the typed text, even if empty, is passed on as it is.
		user.setName(nameText.getText().trim());
		if (user.getName().isEmpty() || (adding && passwordText.getText().isEmpty())) {
			MessageDialogs.showInfo(getShell(), "User", "Please enter a user name and a password.");
			return;
		}
		try {
			if (adding) {
				manager.createUser(connection, user, passwordText.getText());
			} else {
				manager.updateUser(connection, user, passwordText.getText());
			}
		} catch (RuntimeException e) {
			// A failed call leaves the dialog open with the entered values so they can be
			// corrected and sent again; only success reaches super.okPressed, which closes with
			// OK.
			MessageDialogs.showThrowableError(getShell(), "User", "Could not save the user " + user.getName(), e);
			return;
		}
		super.okPressed();
	}
}
