package t3.utils.connman.wrapper;

import com.mongodb.client.MongoDatabase;

import app.utils.connman.MongoServerConnection;
import app.utils.connman.ConnectionError;
import app.utils.connman.MongoConnectionManager;
import app.utils.connman.ConnectionSettings;
import app.utils.connman.mongodb.MongoClientBuilder;

/**
 * The connection a background job writes through: the program's open connection of the saved
 * connection, or else one opened from its settings for the job (and closed with the wrapper).
 */
public class ConnectionWrapper implements AutoCloseable {

	private final ConnectionSettings settings;
	/**
	 * This is null until the first getConnection and again after close.
	 */
	private MongoServerConnection connection;
	/**
	 * This is true only for a connection the wrapper opened itself, so the program's shared
	 * connection is never closed here.
	 */
	private boolean owned;

	ConnectionWrapper(ConnectionSettings settings) {
		this.settings = settings;
	}

	public ConnectionSettings getSettings() {
		return settings;
	}

	/** The open connection, connecting on first use; fails when the server cannot be reached. */
	public synchronized MongoServerConnection getConnection() {
		if (connection == null) {
			connection = MongoConnectionManager.getInstance().getConnection(settings.getId());
			if (connection == null) {
				try {
					connection = MongoClientBuilder.getInstance().connect(settings);
				} catch (ConnectionError e) {
					// The checked ConnectionError becomes unchecked and names the connection.
					throw new IllegalStateException("Cannot connect to " + settings.getName() + ": " + e.getMessage(), e);
				}
				owned = true;
			}
		}
		return connection;
	}

	public MongoDatabase getDatabase(String name) {
		return getConnection().getDatabase(name);
	}

	/** Closes the connection if it was opened for the job. */
	@Override
	public synchronized void close() {
		if (owned && connection != null) {
			connection.close();
		}
		// After close, the next getConnection connects again.
		connection = null;
		owned = false;
	}
}
