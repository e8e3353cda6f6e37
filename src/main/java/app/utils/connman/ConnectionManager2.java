package app.utils.connman;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import app.utils.connman.mongodb.MongoClientBuilder;

/**
 * The saved MongoDB connections and the connections opened from them.
 */
public final class ConnectionManager2 extends ConnectionStore {

	static final String FILE_NAME = "connections.xml";

	private static volatile ConnectionManager2 instance;

	private ConnectionManager2() {
		super(FILE_NAME, ConnectionSettings::new);
	}

	public static ConnectionManager2 getInstance() {
		ConnectionManager2 manager = instance;
		if (manager == null) {
			synchronized (ConnectionManager2.class) {
				if (instance == null) {
					instance = new ConnectionManager2();
				}
				manager = instance;
			}
		}
		return manager;
	}

	public static ConnectionManager2 getDefaultManager() {
		return getInstance();
	}

	/** This store, for callers that keep the manager and the stored list apart. */
	public ConnectionStore getConnectionStore() {
		return this;
	}

	/** The saved MongoDB connections. */
	public List<ConnectionSettings> getConnections() {
		return getConnectionDescriptors().stream()
				.filter(ConnectionSettings.class::isInstance)
				.map(ConnectionSettings.class::cast)
				.collect(Collectors.toList());
	}

	public List<ConnectionSettings> getSavedConnections() {
		return getConnections();
	}

	public List<ConnectionSettings> getConnectionList() {
		return getConnections();
	}

	/** The saved connection with that id, or null (also for a folder). */
	public ConnectionSettings findConnection(UUID id) {
		ConnectionDescriptor node = findNode(id);
		return node instanceof ConnectionSettings settings ? settings : null;
	}

	@Override
	public ConnectionSettings createConnection(UUID parentId) {
		return (ConnectionSettings) super.createConnection(parentId);
	}

	/** The open connection of a saved connection, or null. */
	public Connection2 getConnection(UUID id) {
		return (Connection2) getOpenConnection(id);
	}

	@Override
	protected DatabaseConnection openConnection(ConnectionDescriptor descriptor, ProgressMonitor monitor) throws ConnectionError {
		if (!(descriptor instanceof ConnectionSettings settings)) {
			return super.openConnection(descriptor, monitor);
		}
		return MongoClientBuilder.getInstance().build(settings, null, monitor);
	}
}
