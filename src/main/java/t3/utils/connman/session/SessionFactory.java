package t3.utils.connman.session;

import app.utils.connman.MongoServerConnection;
import app.utils.connman.ConnectionError;
import app.utils.connman.MongoConnectionManager;
import app.utils.connman.ConnectionSettings;
import t3.utils.connman.handle.ConnectionHandle;

/**
 * Lends a connection to a task that works on a saved connection: the connection already open for
 * it, or a new one that is closed when the task releases it.
 */
public final class SessionFactory {

	private SessionFactory() {
	}

	public static ConnectionHandle open(ConnectionSettings settings) throws ConnectionError {
		MongoServerConnection open = MongoConnectionManager.getInstance().getConnection(settings.getId());
		// A connection the manager still holds but has closed is not reused; a new one is made.
		if (open != null && !open.isClosed()) {
			return new ConnectionHandle(open, false);
		}
		// The flag tells a connection made for this task (true) from the shared open one (false).
		return new ConnectionHandle((MongoServerConnection) settings.createClient(), true);
	}
}
