package t3.eldanex.gui.chatGPT.context;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.pmw.tinylog.Logger;

import app.eldanex.gui.AppWindow;
import app.utils.connman.MongoServerConnection;

/**
 * Resolves collection mentions to a connected database context.
 *
 * <p>Scans all open datasource connections to find which database
 * contains the requested collection and builds a
 * {@link ConnectionContext} for it.</p>
 *
 * @see ConnectionContext
 */
class ConnectionContextResolver {

	private final AppWindow appWindow;

	/**
 * Holds the application window reference for connection lookups.
 *
 * @param appWindow outer application window; may be {@code null}
 */
ConnectionContextResolver(AppWindow appWindow) {
		this.appWindow = appWindow;
	}

	/**
 * Checks whether any open connection is currently in connected state.
 *
 * @return {@code true} if at least one connection reports {@code isConnected()}
 */
boolean hasConnectedConnections() {
		// Returns false when either the window or its tree view is null.
		return appWindow != null && appWindow.getTreeView() != null
				&& connections().stream().anyMatch(MongoServerConnection::isConnected);
	}

	/**
 * Resolves a {@link ConnectionContext} for a collection mention.
 *
 * <p>Iterates connected datasources, finding the database that
 * contains the collection. Returns the first match.</p>
 *
 * @param name collection name mention with non-blank value
 * @return connection context, or {@code null} if the collection
 *         is not found in any open connection
 */
ConnectionContext resolveContext(TextValue name) {
		if (name == null) {
			return null;
		}
		if (appWindow == null || appWindow.getTreeView() == null) {
			return null;
		}

		// Connections are searched in order and the first match wins, so a collection name that
		// exists in several places resolves to the earliest connection.
		var found = connections().stream()
				.filter(MongoServerConnection::isConnected)
				.map(conn -> contextFor(conn, name))
				.filter(Objects::nonNull)
				.findFirst()
				.orElse(null);

		if (found == null) {
			Logger.info("ConnectionContextResolver: collection '{}' not found in any active connection", name.value());
		}
		return found;
	}

	/**
	 * Constructs a {@link ConnectionContext} after locating the database.
	 *
	 * @param conn connected datasource
	 * @param name collection name mention
	 * @return connection context, or {@code null} when no database contains the collection
	 */
	private ConnectionContext contextFor(MongoServerConnection conn, TextValue name) {
		var dbName = findDatabase(conn, name);
		return dbName != null ? new ConnectionContext(conn, new CodeSnippet(dbName)) : null;
	}

	/**
	 * Scans all databases within a connection to find one containing the named collection.
	 *
	 * @param conn connected datasource
	 * @param name collection name mention
	 * @return database name, or {@code null} if not found
	 */
	private String findDatabase(MongoServerConnection conn, TextValue name) {
		var dbs = conn.getDatabaseNames();
		if (dbs == null) {
			return null;
		}

		// Databases are checked in order, and each check may list collections, which can block for
		// up to 3 seconds.
		for (var db : dbs) {
			if (containsCollection(conn, db, name)) {
				return db;
			}
		}
		return null;
	}

	/**
	 * Tests whether a specific database contains the requested collection.
	 *
	 * @param conn connected datasource
	 * @param db database name
	 * @param name collection name mention
	 * @return {@code true} when collection metadata contains the requested name
	 */
	private boolean containsCollection(MongoServerConnection conn, String db, TextValue name) {
		var collections = fetchCollections(conn, db);
		Logger.debug("ConnectionContextResolver: checking db '{}', collections: {}", db, collections);

		if (collections != null && collections.contains(name.value())) {
			var connName = conn.getName() != null ? conn.getName() : "unknown";
			Logger.info("ConnectionContextResolver: found '{}' in connection '{}', db '{}'", name.value(), connName, db);
			return true;
		}
		return false;
	}

	/**
	 * Fetches collections from a database, preferring the cached listing and falling back to listing
	 * them from the server in the background, waiting at most 3 seconds.
	 *
	 * @param conn connected datasource
	 * @param db database name
	 * @return collection names, or {@code null} when listing fails
	 */
	private List fetchCollections(MongoServerConnection conn, String db) {
		// Try the cached listing first
		var collections = conn.isLoaded(db) ? conn.getCollectionNames(db, false, false) : null;
		if (collections != null) {
			return collections;
		}

		// Fall back to the server when nothing is cached (blocks caller thread with timeout)
		try {
			// Blocks the calling thread for at most 3 seconds, and a timeout, interruption or
			// failure returns null, meaning not found.
			return CompletableFuture.supplyAsync(() -> conn.getCollectionNames(db, false, false)).get(3, TimeUnit.SECONDS);
		} catch (Exception e) {
			Logger.warn("ConnectionContextResolver: failed to fetch collections for db '{}' in connection '{}': {}",
					db, conn.getName(), e.getMessage());
			return null;
		}
	}

	/**
	 * Returns a context for the first connected database in any open connection,
	 * without searching for a specific collection.
	 *
	 * @return context for the first available database, or {@code null}
	 */
	ConnectionContext firstConnectedContext() {
		if (appWindow == null || appWindow.getTreeView() == null) {
			return null;
		}

		return connections().stream().filter(MongoServerConnection::isConnected)
				.map(this::contextOfFirstDatabase).filter(Objects::nonNull).findFirst().orElse(null);
	}

	/**
	 * Builds a {@link ConnectionContext} for the first available database.
	 *
	 * @param conn connected datasource
	 * @return context for the first database, or {@code null} when the connection exposes none
	 */
	private ConnectionContext contextOfFirstDatabase(MongoServerConnection conn) {
		var dbs = conn.getDatabaseNames();
		if (dbs == null || dbs.isEmpty()) {
			return null;
		}
		// Takes the first database the connection lists, so the result depends on the order
		// getDatabases returns.
		return new ConnectionContext(conn, new CodeSnippet(dbs.get(0)));
	}

	/** The connections open in the connection tree. */
	@SuppressWarnings("unchecked")
	private List<MongoServerConnection> connections() {
		return (List<MongoServerConnection>) appWindow.getTreeView().getConnections();
	}
}
