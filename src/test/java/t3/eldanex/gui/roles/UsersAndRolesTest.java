/*
 * Tests UsersAndRolesService against two in-process servers reached through the program's client
 * builder. One server keeps the plain memory backend and is used only to show that user commands
 * are rejected. The other uses UserCommandsBackend, which records user and role documents in two
 * static maps keyed by "database.name". The main test creates, reads and updates a role, then
 * creates, lists, updates and drops a user. Last, it drops two roles where the second does not
 * exist and checks that dropping stops there. The maps are static and never cleared, so they keep
 * their entries for the rest of the test run.
 */
package t3.eldanex.gui.roles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mongodb.MongoCommandException;

import app.utils.connman.MongoServerConnection;
import app.utils.connman.ConnectionSettings;
import app.utils.connman.mongodb.MongoClientBuilder;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.exception.MongoServerError;
import io.netty.channel.Channel;
import t3.utils.access.Privilege;
import t3.utils.access.ResourcePattern;
import t3.utils.access.Role;
import t3.utils.access.RoleType;
import t3.utils.access.UserInfo;
import t3.utils.connman.model.ServerEntry;
import t3.utils.data.UsersAndRolesService;

/**
 * Users and roles as the users and roles tabs read and write them (t3.utils.data.UsersAndRolesService),
 * through the driver to an in-process server. The stand-in has no user or role commands (it
 * answers CommandNotFound, checked first); for the rest, its backend is given small answers to
 * usersInfo, createUser, updateUser, dropUser, rolesInfo, createRole, updateRole and dropRole that
 * keep the documents the program sent.
 */
class UsersAndRolesTest {

	@TempDir
	static Path home;

	private static MongoServer plainServer;
	private static MongoServer server;
	private static MongoServerConnection plain;
	private static MongoServerConnection connection;

	@BeforeAll
	static void connect() throws Exception {
		// user.home is pointed at the JUnit temp folder before any connection is built.
		System.setProperty("user.home", home.toString());
		plainServer = new MongoServer(new MemoryBackend());
		plain = MongoClientBuilder.getInstance().build(settings("plain", plainServer.bind().getPort()));
		// This server answers the user and role commands through the overriding backend; every
		// other command goes to the memory backend.
		server = new MongoServer(new UserCommandsBackend());
		connection = MongoClientBuilder.getInstance().build(settings("roles", server.bind().getPort()));
	}

	private static ConnectionSettings settings(String name, int port) {
		ConnectionSettings settings = new ConnectionSettings();
		settings.setName(name);
		settings.setStandaloneAddress(new ServerEntry("localhost", port));
		settings.setServerSelectionTimeoutMs(3000);
		return settings;
	}

	@AfterAll
	static void stop() {
		plain.close();
		connection.close();
		plainServer.shutdownNow();
		server.shutdownNow();
	}

	@Test
	void theStandInHasNoUserCommands() {
		MongoCommandException error = assertThrows(MongoCommandException.class, () -> new UsersAndRolesService().readUsers(plain, "admin"));
		// The plain backend has no user command, so the driver raises a command error with code
		// 59.
		assertEquals(59, error.getErrorCode());
	}

	@Test
	void createsReadsChangesAndDropsUsersAndRoles() throws Exception {
		UsersAndRolesService manager = new UsersAndRolesService();

		Role reporting = new Role("reporting", "app");
		Privilege privilege = new Privilege(ResourcePattern.forNamespace("app", "orders"));
		privilege.setActions(new ArrayList<>(List.of("find", "listIndexes")));
		reporting.getDirectPrivileges().add(privilege);
		reporting.getRoles().add(new Role("read", "app"));
		// insertRole returns the role typed as a user-defined role, not a built-in one.
		Role created = manager.insertRole(connection, reporting);
		assertEquals(RoleType.USER, created.getType());

		// These flags leave built-in roles out and keep privileges, so only reporting comes back
		// and its privileges can be checked.
		List<Role> roles = manager.readRoles(connection, "app", false, true);
		assertEquals(List.of("reporting"), roles.stream().map(Role::getName).toList());
		Role read = roles.get(0);
		assertEquals(RoleType.USER, read.getType());
		ResourcePattern resource = read.getDirectPrivileges().get(0).getResource();
		assertEquals("app", resource.getDatabase());
		assertEquals("orders", resource.getCollection());
		assertEquals(List.of("find", "listIndexes"), read.getDirectPrivileges().get(0).getActions());
		assertEquals(List.of("read"), read.getRoles().stream().map(Role::getName).toList());
		// With built-ins included, the backend puts its built-in read first and the stored roles
		// after it, giving read then reporting.
		assertEquals(List.of("read", "reporting"),
				manager.readRoles(connection, "app", true, false).stream().map(Role::getName).toList());

		Privilege cluster = new Privilege(ResourcePattern.forCluster());
		cluster.setActions(new ArrayList<>(List.of("serverStatus")));
		read.getDirectPrivileges().add(cluster);
		// The backend stores the whole role document again on update, so the privilege list now
		// has the cluster privilege in second place.
		manager.updateRole(connection, read);
		assertTrue(manager.readRoles(connection, "app", false, true).get(0).getDirectPrivileges().get(1).getResource().isCluster());

		UserInfo ann = new UserInfo("ann", "app");
		ann.setRoles(new ArrayList<>(List.of(new Role("reporting", "app"))));
		manager.createUser(connection, ann, "secret");
		// The backend keeps the pwd field exactly as the program sent it, so the map holds the
		// plain text given here.
		assertEquals("secret", UserCommandsBackend.users.get("app.ann").get("pwd"));
		CompletableFuture<List<UserInfo>> users = new CompletableFuture<>();
		// fetchUsers reports through callbacks. The success callback completes the future and the
		// failure callback completes it exceptionally, so get returns the list or throws within 20
		// s.
		manager.fetchUsers(connection, "app", users::complete, users::completeExceptionally);
		UserInfo listed = users.get(20, TimeUnit.SECONDS).get(0);
		assertEquals("ann", listed.getName());
		assertEquals(List.of("reporting"), ((List<Role>) listed.getRoles()).stream().map(Role::getName).toList());

		ann.setRoles(new ArrayList<>(List.of(new Role("read", "app"))));
		manager.updateUser(connection, ann, "");
		// The backend replaces pwd only when the command carries one, so the password staying
		// unchanged shows that an empty password sent no pwd field.
		assertEquals("secret", UserCommandsBackend.users.get("app.ann").get("pwd"));
		assertEquals(List.of("read"), ((List<Role>) manager.readUsers(connection, "app").get(0).getRoles()).stream()
				.map(Role::getName).toList());
		manager.dropUser(connection, ann);
		assertEquals(List.of(), manager.readUsers(connection, "app"));

		// Dropping several roles stops at the first the server refuses.
		CompletableFuture<Object[]> failed = new CompletableFuture<>();
		Role missing = new Role("missing", "app");
		// The success callback completes with null. The failure callback packs the roles dropped
		// so far, the refused role and the error. Runnable::run as the last argument runs anything
		// handed to it right away on the calling thread.
		manager.dropRoles(connection, List.of(read, missing), dropped -> failed.complete(null),
				(dropped, role, error) -> failed.complete(new Object[] { dropped, role, error }), Runnable::run);
		Object[] failure = failed.get(20, TimeUnit.SECONDS);
		// Only the first role was dropped before the refusal. The refused role is the same object
		// that was passed in, and code 31 comes from the backend's notFound.
		assertEquals(List.of(read), failure[0]);
		assertSame(missing, failure[1]);
		assertEquals(31, ((MongoCommandException) failure[2]).getErrorCode());
		// The built-in role is excluded here, and the only stored role was dropped, so nothing is
		// left.
		assertEquals(List.of(), manager.readRoles(connection, "app", false, false));
	}

	/** The stand-in's backend with small answers to the user and role commands. */
	static class UserCommandsBackend extends MemoryBackend {

		/**
		 * Entries are keyed "database.name", for example "app.ann". LinkedHashMap keeps insertion
		 * order, so the info answers list entries in the order they were created.
		 */
		static final Map<String, Document> users = new LinkedHashMap<>();
		static final Map<String, Document> roles = new LinkedHashMap<>();

		@Override
		public Document handleCommand(Channel channel, String database, String command, Document query) {
			switch (command) {
			case "createUser", "updateUser" -> {
				// The command's own field holds the user name; createUser "ann" on database app
				// gives the key "app.ann".
				String key = database + "." + query.get(command);
				// An existing entry is reused, so an update keeps fields such as pwd that the
				// command leaves out, while roles are always replaced.
				Document user = users.getOrDefault(key, new Document("user", query.get(command)).append("db", database));
				user.put("roles", query.get("roles"));
				if (query.containsKey("pwd")) {
					user.put("pwd", query.get("pwd"));
				}
				users.put(key, user);
				return ok();
			}
			case "dropUser" -> {
				// notFound always throws error 31, which the driver surfaces as a command error,
				// so a missing user never gets the ok reply.
				return users.remove(database + "." + query.get(command)) == null ? notFound("User") : ok();
			}
			case "usersInfo" -> {
				List<Document> list = new ArrayList<>();
				// Only users of the asked database are listed, and the reply carries user, db and
				// roles but never pwd.
				users.values().stream().filter(user -> database.equals(user.get("db")))
						.forEach(user -> list.add(new Document("user", user.get("user")).append("db", user.get("db"))
								.append("roles", user.get("roles"))));
				return ok().append("users", list);
			}
			case "createRole", "updateRole" -> {
				// Create and update both overwrite the entry with a new document, and
				// inheritedPrivileges simply repeats the privileges sent.
				roles.put(database + "." + query.get(command), new Document("role", query.get(command)).append("db", database)
						.append("isBuiltin", false).append("privileges", query.get("privileges")).append("roles", query.get("roles"))
						.append("inheritedPrivileges", query.get("privileges")));
				return ok();
			}
			case "dropRole" -> {
				return roles.remove(database + "." + query.get(command)) == null ? notFound("Role") : ok();
			}
			case "rolesInfo" -> {
				List<Document> list = new ArrayList<>();
				// The built-in read role is listed only when showBuiltinRoles is true, and it
				// always comes before the stored roles.
				if (Boolean.TRUE.equals(query.get("showBuiltinRoles"))) {
					list.add(new Document("role", "read").append("db", database).append("isBuiltin", true));
				}
				for (Document role : roles.values()) {
					if (database.equals(role.get("db"))) {
						Document copy = new Document(role);
						// Privileges and inherited privileges are removed from each listed role
						// unless showPrivileges is true.
						if (!Boolean.TRUE.equals(query.get("showPrivileges"))) {
							copy.remove("privileges");
							copy.remove("inheritedPrivileges");
						}
						list.add(copy);
					}
				}
				return ok().append("roles", list);
			}
			default -> {
				return super.handleCommand(channel, database, command, query);
			}
			}
		}

		private static Document ok() {
			return new Document("ok", 1.0);
		}

		private static Document notFound(String what) {
			// The declared return type lets callers use this in an expression, but the method
			// always throws.
			throw new MongoServerError(31, what + " not found");
		}
	}
}
