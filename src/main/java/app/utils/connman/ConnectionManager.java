package app.utils.connman;

import java.util.List;

import t3.veltavio.model.SqlConnection;

/**
 * The saved SQL connections and the connections opened from them. Their descriptors come from
 * the SQL side of the program, which makes them connectable.
 */
public final class ConnectionManager extends ConnectionStore {

	static final String FILE_NAME = "sql-connections.xml";

	private static volatile ConnectionManager instance;

	private ConnectionManager() {
		super(FILE_NAME, SqlConnection::new);
	}

	public static ConnectionManager getInstance() {
		ConnectionManager manager = instance;
		if (manager == null) {
			synchronized (ConnectionManager.class) {
				if (instance == null) {
					instance = new ConnectionManager();
				}
				manager = instance;
			}
		}
		return manager;
	}

	/** The saved SQL connections. */
	public List<ConnectionDescriptor> getSqlConnectionList() {
		return getConnectionDescriptors();
	}
}
