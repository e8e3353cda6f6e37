/*
 * Shows the users of one database in a two-column table (name@database and their roles) with Add,
 * Edit, Remove and Refresh buttons, and saves only the database name as its state. Data comes in
 * through refresh, which asks UsersAndRolesService.fetchUsers and hands the list to setUsers.
 * Every change made through UserDialog or dropUser is followed by another refresh, not a local
 * update. initialUserName carries a user name across one refresh so that user is selected once the
 * list arrives, and updateButtons keeps the buttons in step with selection and connection.
 */
package t3.eldanex.gui.roles;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

import app.eldanex.gui.AppWindow;
import app.eldanex.gui.DatabaseInfoBar;
import app.eldanex.gui.TreeNodeType;
import app.utils.AskQuestionFactory;
import app.utils.Feature;
import app.utils.PermissionChecker;
import app.utils.connman.MongoServerConnection;
import t3.utils.access.Role;
import t3.utils.access.UserInfo;
import t3.utils.data.UsersAndRolesService;
import t3.utils.gui.connection.MessageDialogs;
import t3.utils.state.CompositeBase;
import t3.utils.state.CompositeKind;
import t3.utils.swt.tabs.ConnectionInfo;

/**
 * Tab listing the users of one database with their roles, to add, edit and remove users.
 */
public final class UsersTab extends ConnectionInfo implements AskQuestionFactory {

	protected final String database;
	protected final AppWindow appWindow;
	/**
	 * One service instance handles every fetch and drop of this tab and is handed on to each
	 * UserDialog.
	 */
	private final UsersAndRolesService manager = new UsersAndRolesService();
	/**
	 * Name of the user to select when the next list arrives; setUsers clears it after one use,
	 * whether or not it matched.
	 */
	private String initialUserName;
	private DatabaseInfoBar infoBar;
	private TableViewer userViewer;
	private Button addButton;
	private Button editButton;
	private Button removeButton;

	/**
	 * Builds the tab and lists its users at once; the public constructor on its own builds only
	 * the widgets and leaves the table empty until refresh is called.
	 */
	public static UsersTab create(Composite parent, AppWindow appWindow, MongoServerConnection connection, String database, String initialUserName) {
		UsersTab tab = new UsersTab(parent, appWindow, connection, database, initialUserName);
		tab.refresh();
		return tab;
	}

	public UsersTab(Composite parent, AppWindow appWindow, MongoServerConnection connection, String database, String initialUserName) {
		super(parent, SWT.NONE, connection);
		this.appWindow = appWindow;
		this.database = database;
		this.initialUserName = initialUserName;
		createContents();
	}

	/** Builds the tab back from its saved state; it lists its users once its connection is open again. */
	UsersTab(UsersTabState state, CompositeKind kind) {
		// With a null connection, refresh returns without fetching and updateButtons keeps Add
		// disabled; no user is marked for selection.
		this((Composite) kind.get("parent"), (AppWindow) kind.get("appWindow"), null, (String) state.get("database"), null);
	}

	private void createContents() {
		// Two columns: the info bar spans both, then the user table sits on the left and the
		// button column on the right.
		setLayout(new GridLayout(2, false));
		infoBar = DatabaseInfoBar.create(this, getConnection(), database, null, TreeNodeType.COLLECTION, Optional.empty());
		infoBar.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));

		userViewer = new TableViewer(this, SWT.BORDER | SWT.MULTI | SWT.FULL_SELECTION);
		userViewer.getTable().setHeaderVisible(true);
		userViewer.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		userViewer.setContentProvider(new ArrayContentProvider());
		TableViewerColumn nameColumn = new TableViewerColumn(userViewer, SWT.NONE);
		nameColumn.getColumn().setText("User");
		nameColumn.getColumn().setWidth(200);
		nameColumn.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				UserInfo user = (UserInfo) element;
				return user.getName() + "@" + user.getDatabase();
			}

			@Override
			public Image getImage(Object element) {
				return UserInfo.getIcon();
			}
		});
		TableViewerColumn rolesColumn = new TableViewerColumn(userViewer, SWT.NONE);
		rolesColumn.getColumn().setText("Roles");
		rolesColumn.getColumn().setWidth(400);
		rolesColumn.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				// Roles are joined as "name@database" with commas, for example "read@shop,
				// dbAdmin@admin"; a user without roles shows an empty cell.
				return ((List<?>) ((UserInfo) element).getRoles()).stream().map(r -> ((Role) r).getName() + "@" + ((Role) r).getDatabase())
						.collect(Collectors.joining(", "));
			}
		});
		userViewer.addSelectionChangedListener(event -> updateButtons());
		// Double-clicking a row acts like the Edit button, and editUser ignores it unless exactly
		// one user is selected.
		userViewer.addOpenListener(event -> editUser());

		Composite buttons = new Composite(this, SWT.NONE);
		buttons.setLayout(new GridLayout(1, true));
		buttons.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
		addButton = button(buttons, "Add...", this::addUser);
		editButton = button(buttons, "Edit...", this::editUser);
		removeButton = button(buttons, "Remove", this::removeUsers);
		button(buttons, "Refresh", this::refresh);
		// Sets the starting enabled state before any users are loaded: Edit and Remove start
		// disabled because nothing is selected.
		updateButtons();
	}

	private Button button(Composite parent, String text, Runnable action) {
		Button button = new Button(parent, SWT.PUSH);
		button.setText(text);
		button.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		button.addListener(SWT.Selection, event -> action.run());
		return button;
	}

	@Override
	public String getDatabaseName() {
		return database;
	}

	/** Lists the users of the database again. */
	public void refresh() {
		// Nothing is fetched without a connection, or when the permission check for the users tab
		// fails.
		if (getConnection() == null || !PermissionChecker.check(getShell(), Feature.USERS_TAB)) {
			return;
		}
		// Both the error callback here and setUsers check isDisposed, so a result that comes after
		// the tab is gone touches no widget.
		manager.fetchUsers(getConnection(), database, this::setUsers, error -> {
			if (!isDisposed()) {
				MessageDialogs.showThrowableError(getShell(), "Users", "Could not read users", error);
			}
		});
	}

	private void setUsers(List<UserInfo> users) {
		if (isDisposed()) {
			return;
		}
		userViewer.setInput(users);
		// Selects the user named after Add or Edit and scrolls to it; the name is cleared even
		// when no listed user matches, so a later Refresh does not reselect it.
		if (initialUserName != null) {
			users.stream().filter(u -> initialUserName.equals(u.getName())).findFirst()
					.ifPresent(u -> userViewer.setSelection(new StructuredSelection(u), true));
			initialUserName = null;
		}
		updateButtons();
	}

	private List<UserInfo> selectedUsers() {
		List<UserInfo> users = new ArrayList<>();
		for (Object element : ((IStructuredSelection) userViewer.getSelection()).toList()) {
			users.add((UserInfo) element);
		}
		return users;
	}

	private void updateButtons() {
		// Called from the selection listener and from setUsers, possibly after the widgets are
		// gone; one button stands in for all, since they are disposed with the tab.
		if (addButton.isDisposed()) {
			return;
		}
		int selected = selectedUsers().size();
		// Add needs only a writable tab and a connection; Edit needs exactly one selected user,
		// and Remove at least one.
		addButton.setEnabled(!isReadOnly() && getConnection() != null);
		editButton.setEnabled(!isReadOnly() && selected == 1);
		removeButton.setEnabled(!isReadOnly() && selected > 0);
	}

	void addUser() {
		if (!PermissionChecker.check(getShell(), Feature.USERS_TAB)) {
			return;
		}
		// A new user starts with an empty name in this tab's database; after OK its name is
		// remembered so the refreshed list selects it.
		UserDialog dialog = new UserDialog(getShell(), manager, getConnection(), new UserInfo("", database), true);
		if (dialog.open() == Window.OK) {
			initialUserName = dialog.getUser().getName();
			refresh();
		}
	}

	void editUser() {
		List<UserInfo> selected = selectedUsers();
		if (selected.size() != 1 || !PermissionChecker.check(getShell(), Feature.USERS_TAB)) {
			return;
		}
		// The dialog saves on OK by itself; this tab only reloads the list and reselects the user
		// afterward.
		UserDialog dialog = new UserDialog(getShell(), manager, getConnection(), selected.get(0), false);
		if (dialog.open() == Window.OK) {
			initialUserName = dialog.getUser().getName();
			refresh();
		}
	}

	void removeUsers() {
		List<UserInfo> selected = selectedUsers();
		if (selected.isEmpty() || !PermissionChecker.check(getShell(), Feature.USERS_TAB)) {
			return;
		}
		if (!MessageDialogs.confirmYesNo(getShell(), "Remove Users",
				selected.size() == 1 ? "Remove the user " + selected.get(0).getName() + "?" : "Remove " + selected.size() + " users?")) {
			return;
		}
		// Users are dropped one at a time; the first failure shows an error and stops the loop,
		// earlier drops stay done, and the list is refreshed either way.
		for (UserInfo user : selected) {
			try {
				manager.dropUser(getConnection(), user);
			} catch (RuntimeException e) {
				MessageDialogs.showThrowableError(getShell(), "Remove Users", "Failed to remove user " + user.getName(), e);
				break;
			}
		}
		refresh();
	}

	@Override
	public CompositeBase getState() {
		// Only the database name is saved, which is all the restore constructor reads back.
		UsersTabState state = new UsersTabState();
		state.put("database", database);
		return state;
	}
}
