package app.utils.connman;

import java.util.UUID;

/**
 * Finds saved MongoDB connections by their id.
 */
public final class ConnectionRegistry {

	private static final ConnectionRegistry INSTANCE = new ConnectionRegistry();

	private ConnectionRegistry() {
	}

	public static ConnectionRegistry instance() {
		return INSTANCE;
	}

	/**
	 * Both accessors return the same single instance.
	 */
	public static ConnectionRegistry getInstance() {
		return INSTANCE;
	}

	/** The saved connection with that id, or null. */
	public ConnectionSettings getConnection(UUID id) {
		// Looks only among the MongoDB connection manager's saved connections.
		return MongoConnectionManager.getInstance().findConnection(id);
	}
}
