/*
 * A modal dialog that shows one role and, depending on DialogMode, lets its privileges and granted
 * roles be edited and saved through UsersAndRolesService. Callers must call setRole, and
 * setConnection for server access, before opening it, because createDialogArea reads the role at
 * once. Building the area first runs loadDetails, which may swap the role for the full copy read
 * from the server. showRole then fills the privilege table, granted list and RoleDetailsSection
 * from the role, and each edit changes the role object and calls showRole again. In an editable
 * mode, okPressed writes the role to the server and keeps the returned role for getRole.
 */
package t3.eldanex.gui.roles.dialogs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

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
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

import app.utils.connman.MongoServerConnection;
import t3.eldanex.gui.roles.RoleDetailsSection;
import t3.utils.access.Privilege;
import t3.utils.access.ResourcePattern;
import t3.utils.access.Role;
import t3.utils.data.UsersAndRolesService;
import t3.utils.gui.connection.MessageDialogs;

/**
 * Shows a role: its name and database, its own privileges, the roles it is granted, and (read from
 * the server) the roles it inherits. In add and edit mode the name (add only), privileges and
 * granted roles can be changed, and OK creates or updates the role on the server.
 */
public class RoleDialog extends Dialog {

	public final UsersAndRolesService usersAndRolesService;
	/**
	 * When null, loadDetails returns at once and nothing is read from the server.
	 */
	public MongoServerConnection connection;
	public String database;
	/**
	 * Decides the title, which fields and buttons work, the OK label, and whether okPressed
	 * inserts, updates or only closes.
	 */
	protected final DialogMode mode;

	private Role role;
	private Text nameText;
	private Table privilegeTable;
	private org.eclipse.swt.widgets.List grantedList;
	private RoleDetailsSection detailsSection;

	public RoleDialog(Shell parent, UsersAndRolesService usersAndRolesService, DialogMode mode) {
		super(parent);
		this.usersAndRolesService = usersAndRolesService;
		this.mode = mode;
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	public void setConnection(MongoServerConnection connection) {
		this.connection = connection;
	}

	/** The role to show; the dialog works on a copy, given back by {@link #getRole()} after OK. */
	public void setRole(Role role) {
		this.role = role.copy();
		this.database = role.getDatabase();
	}

	public Role getRole() {
		return role;
	}

	/** Whether the dialog changes its role (add or edit mode). */
	public boolean isEditable() {
		return mode.isEditable();
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		// The switch expression covers every DialogMode constant, so a new constant makes this
		// fail to compile until it is given a title.
		shell.setText(switch (mode) {
		case ADD_NEW_2_6 -> "Add Role";
		case EDIT_2_6 -> "Edit Role";
		case VIEW_2_6 -> "View Role";
		});
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		// Three columns per row: a label, the content, and a button column, or a field spanning
		// the last two.
		area.setLayout(new GridLayout(3, false));

		new Label(area, SWT.NONE).setText("Role name:");
		nameText = new Text(area, SWT.BORDER | SWT.SINGLE);
		nameText.setText(role.getName());
		// Only a new role's name can be typed; in edit mode okPressed reads the loaded name back
		// from this field unchanged.
		nameText.setEditable(mode == DialogMode.ADD_NEW_2_6);
		nameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		new Label(area, SWT.NONE).setText("Database:");
		Label dbLabel = new Label(area, SWT.NONE);
		dbLabel.setText(role.getDatabase());
		dbLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		Label privilegesLabel = new Label(area, SWT.NONE);
		privilegesLabel.setText("Privileges:");
		privilegesLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.TOP, false, false));
		privilegeTable = new Table(area, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI);
		privilegeTable.setHeaderVisible(true);
		GridData tableData = new GridData(SWT.FILL, SWT.FILL, true, true);
		tableData.heightHint = 120;
		tableData.widthHint = 420;
		privilegeTable.setLayoutData(tableData);
		TableColumn resourceColumn = new TableColumn(privilegeTable, SWT.NONE);
		resourceColumn.setText("Resource");
		resourceColumn.setWidth(160);
		TableColumn actionsColumn = new TableColumn(privilegeTable, SWT.NONE);
		actionsColumn.setText("Actions");
		actionsColumn.setWidth(260);
		Composite privilegeButtons = buttonColumn(area);
		addButton(privilegeButtons, "Add...", this::addPrivilege);
		addButton(privilegeButtons, "Remove", this::removePrivileges);

		Label grantedLabel = new Label(area, SWT.NONE);
		grantedLabel.setText("Granted roles:");
		grantedLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.TOP, false, false));
		grantedList = new org.eclipse.swt.widgets.List(area, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL);
		GridData listData = new GridData(SWT.FILL, SWT.FILL, true, true);
		listData.heightHint = 80;
		grantedList.setLayoutData(listData);
		Composite roleButtons = buttonColumn(area);
		// Granted roles get only a Remove button here; performAction is the public way to add one.
		addButton(roleButtons, "Remove", this::removeGrantedRoles);

		detailsSection = new RoleDetailsSection(this, area);
		detailsSection.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));

		// loadDetails must run before showRole, since it may replace the role that showRole
		// displays.
		loadDetails();
		showRole();
		return area;
	}

	private Composite buttonColumn(Composite parent) {
		Composite column = new Composite(parent, SWT.NONE);
		column.setLayout(new GridLayout(1, true));
		column.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
		return column;
	}

	private void addButton(Composite parent, String text, Runnable action) {
		Button button = new Button(parent, SWT.PUSH);
		button.setText(text);
		button.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// In view mode every button is created disabled, so the role can't be changed.
		button.setEnabled(mode.isEditable());
		button.addListener(SWT.Selection, event -> action.run());
	}

	/** Reads the role's privileges and inherited roles from the server when the role was given by name only. */
	private void loadDetails() {
		// Skipped when there is no connection, for a new role that the server does not hold yet,
		// and when the role already has its own privileges.
		if (connection == null || mode == DialogMode.ADD_NEW_2_6 || !role.getDirectPrivileges().isEmpty()) {
			return;
		}
		try {
			// The first role read from the role's database that matches it is copied in as the
			// dialog's role; when none matches, the role stays as given.
			for (Role candidate : usersAndRolesService.readRoles(connection, role.getDatabase(), true, true)) {
				if (candidate.matches(role)) {
					role = candidate.copy();
					return;
				}
			}
		} catch (RuntimeException e) {
			// A read failure is reported but does not stop the dialog: it still opens with the
			// role as given.
			MessageDialogs.showThrowableError(getParentShell(), "Roles", "Could not read the role " + role.getName(), e);
		}
	}

	private void showRole() {
		privilegeTable.removeAll();
		// Each row keeps its Privilege as data, so removePrivileges can remove that object without
		// parsing the row text.
		for (Object value : role.getDirectPrivileges()) {
			Privilege privilege = (Privilege) value;
			TableItem item = new TableItem(privilegeTable, SWT.NONE);
			item.setText(new String[] { privilege.getResource().toShortString(), String.join(", ", privilege.getActions()) });
			item.setData(privilege);
		}
		grantedList.removeAll();
		// Rows follow the order of getRoles(), which removeGrantedRoles relies on to map selected
		// indices back.
		for (Object value : role.getRoles()) {
			grantedList.add(label((Role) value));
		}
		detailsSection.setRoles(role.getInheritedRoles());
	}

	static String label(Role role) {
		return role.getName() + "@" + role.getDatabase();
	}

	private void addPrivilege() {
		InputDialog resourceDialog = new InputDialog(getShell(), "Add Privilege",
				"Resource: a collection of this database, \"*\" for all its collections, or \"cluster\":", "*", null);
		if (resourceDialog.open() != Window.OK) {
			return;
		}
		InputDialog actionsDialog = new InputDialog(getShell(), "Add Privilege", "Actions, separated by commas (find, insert, update, ...):",
				"find", value -> value.isBlank() ? "Enter at least one action" : null);
		if (actionsDialog.open() != Window.OK) {
			return;
		}
		String resource = resourceDialog.getValue().trim();
		// "cluster" gives the cluster resource; anything else is a namespace in the role's
		// database, where "*" becomes an empty collection name (as a blank entry also does) and
		// any other text is used as the collection name.
		ResourcePattern pattern = resource.equals("cluster") ? ResourcePattern.forCluster()
				: ResourcePattern.forNamespace(role.getDatabase(), resource.equals("*") ? "" : resource);
		Privilege privilege = new Privilege(pattern);
		// Actions are split on commas, trimmed, and blanks dropped: " find, insert,, " gives
		// [find, insert].
		privilege.setActions(Arrays.stream(actionsDialog.getValue().split(",")).map(String::trim).filter(s -> !s.isEmpty())
				.collect(Collectors.toList()));
		role.getDirectPrivileges().add(privilege);
		showRole();
	}

	private void removePrivileges() {
		// Removes the Privilege objects stored on the selected rows; an empty selection changes
		// nothing but still redraws.
		for (TableItem item : privilegeTable.getSelection()) {
			role.getDirectPrivileges().remove(item.getData());
		}
		showRole();
	}

	/** Grants the role another role, given as "name" (of this database) or "name@database". */
	public void performAction() {
		InputDialog dialog = new InputDialog(getShell(), "Grant Role", "Role to grant (name, or name@database):", "",
				value -> value.isBlank() ? "Enter a role name" : null);
		if (dialog.open() != Window.OK) {
			return;
		}
		String value = dialog.getValue().trim();
		// Splits at the last '@': "readWrite@sales" grants readWrite on sales, "reports" grants
		// reports on the role's own database, and a leading '@' (at 0) keeps the whole text as the
		// name.
		int at = value.lastIndexOf('@');
		Role granted = at > 0 ? new Role(value.substring(0, at), value.substring(at + 1)) : new Role(value, role.getDatabase());
		role.addRoles(List.of(granted));
		showRole();
	}

	private void removeGrantedRoles() {
		List<Role> selected = new ArrayList<>();
		// Indices are turned into roles before any removal, so they still point into the unchanged
		// list.
		for (int index : grantedList.getSelectionIndices()) {
			selected.add(role.getRoles().get(index));
		}
		role.removeRoles(selected);
		showRole();
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// View mode gets a single Close button carrying OK_ID, which okPressed treats as a plain
		// close.
		if (mode.isEditable()) {
			createButton(parent, IDialogConstants.OK_ID, mode == DialogMode.ADD_NEW_2_6 ? "Add Role" : "Save", true);
			createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
		} else {
			createButton(parent, IDialogConstants.OK_ID, IDialogConstants.CLOSE_LABEL, true);
		}
	}

	@Override
	protected void okPressed() {
		if (!mode.isEditable()) {
			super.okPressed();
			return;
		}
		// The name field is read back in every editable mode, but only add mode lets it differ
		// from the loaded name.
		role.setName(nameText.getText().trim());
		if (role.getName().isEmpty()) {
			MessageDialogs.showInfo(getShell(), "Role", "Please enter a name for the role.");
			return;
		}
		try {
			// The role returned by insertRole or updateRole replaces the edited one, so getRole
			// gives the caller the service's result.
			role = mode == DialogMode.ADD_NEW_2_6 ? usersAndRolesService.insertRole(connection, role)
					: usersAndRolesService.updateRole(connection, role);
		} catch (RuntimeException e) {
			// On failure the dialog stays open with the edits intact.
			MessageDialogs.showThrowableError(getShell(), "Role", "Could not save the role " + role.getName(), e);
			return;
		}
		super.okPressed();
	}
}
