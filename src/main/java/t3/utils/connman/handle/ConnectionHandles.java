package t3.utils.connman.handle;

import app.utils.connman.MongoServerConnection;
import app.utils.connman.MongoConnectionManager;
import app.utils.connman.ConnectionSettings;
import app.utils.connman.mongodb.MongoClientBuilder;

/**
 * The connection handles of exports.
 */
public final class ConnectionHandles {

	/** The program's open connection of the settings, else one opened for the export (closed when it is done). */
	public static final ConnectionOpener OPEN_OR_CONNECT = settings -> {
		MongoServerConnection open = MongoConnectionManager.getInstance().getConnection(settings.getId());
		// A connection that exists but is not connected is not used; a new one is opened and owned
		// by the handle.
		if (open != null && open.isConnected()) {
			return new ConnectionHandle(open, false);
		}
		return new ConnectionHandle(MongoClientBuilder.getInstance().connect(settings), true);
	};

	private ConnectionHandles() {
	}

	/** The handle of the connection the source gives for the settings. */
	public static ConnectionHandle of(ConnectionSettings settings, ConnectionOpener source) throws Exception {
		// Any exception the opener throws goes to the caller.
		return source.connect(settings);
	}
}
