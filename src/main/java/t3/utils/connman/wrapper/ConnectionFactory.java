package t3.utils.connman.wrapper;

import app.utils.connman.ConnectionSettings;

/**
 * Makes the connection wrappers of background jobs.
 */
public final class ConnectionFactory {

	private ConnectionFactory() {
	}

	/** A wrapper for the saved connection; nothing is opened until it is used. */
	public static ConnectionWrapper wrap(ConnectionSettings settings) {
		// A missing connection fails here, before any job uses the wrapper.
		if (settings == null) {
			throw new IllegalArgumentException("The connection no longer exists");
		}
		return new ConnectionWrapper(settings);
	}
}
