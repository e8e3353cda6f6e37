package t3.utils.data;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Function;

import org.bson.Document;
import org.eclipse.swt.widgets.Display;

import app.utils.connman.MongoServerConnection;
import t3.utils.access.Privilege;
import t3.utils.access.ResourcePattern;
import t3.utils.access.Role;
import t3.utils.access.RoleType;
import t3.utils.access.UserInfo;

/**
 * The user and role commands of a database ({@code rolesInfo}, {@code createRole},
 * {@code updateRole}, {@code dropRole}, {@code usersInfo}, {@code createUser},
 * {@code updateUser}, {@code dropUser}), with roles and users read into {@link Role} and
 * {@link UserInfo}. Reads run in the background and answer on the user interface thread of the
 * caller; writes run on the calling thread.
 */
public class UsersAndRolesService {

	/** Told when dropping several roles (or users) stops: those dropped so far, the one that failed, and why. */
	@FunctionalInterface
	public interface DropFailure<T> {
		void accept(List<T> dropped, T failed, Throwable error);
	}

	/**
	 * One daemon thread runs the background commands one at a time, in order, and does not keep
	 * the program alive.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
		Thread thread = new Thread(runnable, "Users and roles");
		thread.setDaemon(true);
		return thread;
	});

	/** Reads the roles of a database, with or without the built-in ones, and hands them (a List of Role) to onResult. */
	public void fetchRoles(MongoServerConnection connection, String database, boolean showBuiltIns, boolean showPrivileges,
			Function<Object, Object> onResult, Consumer<Object> onError) {
		// The display is taken on the calling thread. It is null off the UI thread, and the answer
		// then runs on the worker thread.
		Display display = Display.getCurrent();
		executor.execute(() -> {
			Runnable answer;
			try {
				List<Role> roles = readRoles(connection, database, showBuiltIns, showPrivileges);
				// The return value of onResult is ignored.
				answer = () -> onResult.apply(roles);
			} catch (Throwable e) {
				answer = () -> onError.accept(e);
			}
			deliver(display, answer);
		});
	}

	/** The roles of a database, read now. */
	public List<Role> readRoles(MongoServerConnection connection, String database, boolean showBuiltIns, boolean showPrivileges) {
		Document command = new Document("rolesInfo", 1).append("showPrivileges", showPrivileges).append("showBuiltinRoles", showBuiltIns);
		Document reply = connection.getDatabase(database).runCommand(command);
		List<Role> roles = new ArrayList<>();
		// A missing "roles" field gives no roles; entries that are not documents are skipped.
		for (Object value : reply.getList("roles", Object.class, List.of())) {
			if (value instanceof Document) {
				roles.add(toRole((Document) value));
			}
		}
		// Sorted by name, ignoring case. The sort is stable, so roles of one name in several
		// databases keep the reply's order.
		roles.sort((a, b) -> a.getName().compareToIgnoreCase(b.getName()));
		return roles;
	}

	/** Creates a user-defined role in its database and gives it back as created. */
	public Role insertRole(MongoServerConnection connection, Role role) {
		Document command = new Document("createRole", role.getName()).append("privileges", privilegesOf(role.getDirectPrivileges()))
				.append("roles", rolesOf(role.getRoles()));
		// The command runs in the role's own database.
		connection.getDatabase(role.getDatabase()).runCommand(command);
		Role created = role.copy();
		// The type is set on the copy; a created role is always user-defined.
		created.setType(RoleType.USER);
		return created;
	}

	/** Replaces the privileges and inherited roles of a user-defined role. */
	public Role updateRole(MongoServerConnection connection, Role role) {
		// updateRole replaces both arrays, so an empty list removes all privileges or roles.
		Document command = new Document("updateRole", role.getName()).append("privileges", privilegesOf(role.getDirectPrivileges()))
				.append("roles", rolesOf(role.getRoles()));
		connection.getDatabase(role.getDatabase()).runCommand(command);
		return role;
	}

	/**
	 * Drops roles one by one in the background; onDone gets the dropped roles, onFailure those
	 * dropped before a failure, the one that failed and why. Both are run through uiExecutor.
	 */
	public void dropRoles(MongoServerConnection connection, List<Role> roles, Consumer<List<Role>> onDone, DropFailure<Role> onFailure,
			java.util.concurrent.Executor uiExecutor) {
		// Drops run on the single worker and stop at the first failure; the roles after it are not
		// tried.
		executor.execute(() -> {
			List<Role> dropped = new ArrayList<>();
			for (Role role : roles) {
				try {
					// Each role is dropped in its own database.
					connection.getDatabase(role.getDatabase()).runCommand(new Document("dropRole", role.getName()));
					dropped.add(role);
				} catch (Throwable e) {
					// No drops follow, so the dropped list no longer changes.
					uiExecutor.execute(() -> onFailure.accept(dropped, role, e));
					return;
				}
			}
			uiExecutor.execute(() -> onDone.accept(dropped));
		});
	}

	/** The users of a database, read now, each with its granted roles. */
	public List<UserInfo> readUsers(MongoServerConnection connection, String database) {
		// usersInfo with 1 lists the users of this database.
		Document reply = connection.getDatabase(database).runCommand(new Document("usersInfo", 1));
		List<UserInfo> users = new ArrayList<>();
		for (Object value : reply.getList("users", Object.class, List.of())) {
			if (value instanceof Document) {
				Document user = (Document) value;
				UserInfo info = new UserInfo(user.getString("user"), user.getString("db"));
				List<Role> roles = new ArrayList<>();
				for (Object granted : user.getList("roles", Object.class, List.of())) {
					if (granted instanceof Document) {
						// Only the name and database of each granted role are read.
						roles.add(new Role(((Document) granted).getString("role"), ((Document) granted).getString("db")));
					}
				}
				info.setRoles(roles);
				users.add(info);
			}
		}
		users.sort((a, b) -> a.getName().compareToIgnoreCase(b.getName()));
		return users;
	}

	/** Reads the users of a database in the background. */
	public void fetchUsers(MongoServerConnection connection, String database, Consumer<List<UserInfo>> onResult, Consumer<Throwable> onError) {
		Display display = Display.getCurrent();
		executor.execute(() -> {
			Runnable answer;
			try {
				List<UserInfo> users = readUsers(connection, database);
				answer = () -> onResult.accept(users);
			} catch (Throwable e) {
				answer = () -> onError.accept(e);
			}
			deliver(display, answer);
		});
	}

	/** Creates a user with a password and roles. */
	public void createUser(MongoServerConnection connection, UserInfo user, String password) {
		// The password is sent as given, in the pwd field.
		Document command = new Document("createUser", user.getName()).append("pwd", password).append("roles", rolesOf(user.getRoles()));
		connection.getDatabase(user.getDatabase()).runCommand(command);
	}

	/** Gives a user new roles, and a new password when one is given. */
	public void updateUser(MongoServerConnection connection, UserInfo user, String password) {
		Document command = new Document("updateUser", user.getName()).append("roles", rolesOf(user.getRoles()));
		// A null or empty password keeps the user's current one.
		if (password != null && !password.isEmpty()) {
			command.append("pwd", password);
		}
		connection.getDatabase(user.getDatabase()).runCommand(command);
	}

	public void dropUser(MongoServerConnection connection, UserInfo user) {
		connection.getDatabase(user.getDatabase()).runCommand(new Document("dropUser", user.getName()));
	}

	/**
	 * Drops users of a database one by one in the background; onDone gets the dropped users,
	 * onFailure those dropped before a failure, the one that failed and why. Both are run through
	 * uiExecutor.
	 */
	public void dropUsers(MongoServerConnection connection, String database, List<UserInfo> users, Consumer<List<UserInfo>> onDone,
			DropFailure<UserInfo> onFailure, java.util.concurrent.Executor uiExecutor) {
		executor.execute(() -> {
			List<UserInfo> dropped = new ArrayList<>();
			for (UserInfo user : users) {
				try {
					// All users are dropped in the one given database, unlike dropRoles, which
					// uses each role's own database.
					connection.getDatabase(database).runCommand(new Document("dropUser", user.getName()));
					dropped.add(user);
				} catch (Throwable e) {
					uiExecutor.execute(() -> onFailure.accept(dropped, user, e));
					return;
				}
			}
			uiExecutor.execute(() -> onDone.accept(dropped));
		});
	}

	/** A role from its rolesInfo document. */
	static Role toRole(Document document) {
		Role role = new Role(document.getString("role"), document.getString("db"));
		// A missing isBuiltin counts as user-defined.
		role.setType(Boolean.TRUE.equals(document.getBoolean("isBuiltin")) ? RoleType.BUILTIN : RoleType.USER);
		// Direct privileges and inherited privileges go into separate lists.
		role.getDirectPrivileges().addAll(toPrivileges(document.getList("privileges", Object.class, List.of())));
		role.getPrivileges().addAll(toPrivileges(document.getList("inheritedPrivileges", Object.class, List.of())));
		for (Object value : document.getList("roles", Object.class, List.of())) {
			if (value instanceof Document) {
				role.getRoles().add(new Role(((Document) value).getString("role"), ((Document) value).getString("db")));
			}
		}
		for (Object value : document.getList("inheritedRoles", Object.class, List.of())) {
			if (value instanceof Document) {
				role.getInheritedRoles().add(new Role(((Document) value).getString("role"), ((Document) value).getString("db")));
			}
		}
		return role;
	}

	private static List<Privilege> toPrivileges(List<Object> documents) {
		List<Privilege> privileges = new ArrayList<>();
		for (Object value : documents) {
			if (!(value instanceof Document)) {
				continue;
			}
			Document document = (Document) value;
			Document resource = document.get("resource", Document.class);
			ResourcePattern pattern;
			// cluster is checked before anyResource, then a namespace. A missing resource gives a
			// namespace with an empty database and collection.
			if (resource != null && Boolean.TRUE.equals(resource.getBoolean("cluster"))) {
				pattern = ResourcePattern.forCluster();
			} else if (resource != null && Boolean.TRUE.equals(resource.getBoolean("anyResource"))) {
				pattern = ResourcePattern.forAnyResource();
			} else {
				pattern = ResourcePattern.forNamespace(resource == null ? "" : resource.getString("db"),
						resource == null ? "" : resource.getString("collection"));
			}
			Privilege privilege = new Privilege(pattern);
			// A new list, so the privilege gets a modifiable list of its own; missing actions give
			// none.
			privilege.setActions(new ArrayList<>(document.getList("actions", String.class, List.of())));
			privileges.add(privilege);
		}
		return privileges;
	}

	/**
	 * Raw list: every element must be a Privilege, or the cast throws.
	 */
	private static List<Document> privilegesOf(List privileges) {
		List<Document> documents = new ArrayList<>();
		for (Object value : privileges) {
			Privilege privilege = (Privilege) value;
			ResourcePattern pattern = privilege.getResource();
			Document resource;
			if (pattern.isCluster()) {
				resource = new Document("cluster", true);
			} else if (pattern.isAnyResource()) {
				resource = new Document("anyResource", true);
			} else {
				// The same fields toPrivileges reads, so a role read back gives the same
				// resources.
				resource = new Document("db", pattern.getDatabase()).append("collection", pattern.getCollection());
			}
			documents.add(new Document("resource", resource).append("actions", new ArrayList<>(privilege.getActions())));
		}
		return documents;
	}

	/**
	 * Every element must be a Role; it is written as a role name with its database.
	 */
	private static List<Document> rolesOf(List roles) {
		List<Document> documents = new ArrayList<>();
		for (Object value : roles) {
			Role role = (Role) value;
			documents.add(new Document("role", role.getName()).append("db", role.getDatabase()));
		}
		return documents;
	}

	private static void deliver(Display display, Runnable answer) {
		// A null display runs the answer on the worker thread. After the display is disposed the
		// answer is dropped, and neither callback runs.
		if (display == null) {
			answer.run();
		} else if (!display.isDisposed()) {
			display.asyncExec(answer);
		}
	}
}
