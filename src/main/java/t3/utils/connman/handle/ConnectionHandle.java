package t3.utils.connman.handle;

import app.utils.connman.MongoServerConnection;

/**
 * A connection lent to an export for as long as it reads: released when the export is done with
 * it, which closes it when it was opened for the export alone.
 */
public class ConnectionHandle {

	private final MongoServerConnection connection;
	private final boolean owned;

	/**
	 * @param owned whether the connection was opened for this export (and is closed on release)
	 */
	public ConnectionHandle(MongoServerConnection connection, boolean owned) {
		this.connection = connection;
		this.owned = owned;
	}

	public MongoServerConnection getConnection() {
		return connection;
	}

	/** The connection, for as long as the handle is not closed. */
	public MongoServerConnection open() {
		// Does not reopen anything; the handle only lends the connection.
		return connection;
	}

	/** Releases the connection (see {@link #release()}). */
	public void close() {
		release();
	}

	public void release() {
		// A borrowed connection stays open, and an owned one that is already closed is left alone,
		// so releasing twice does nothing more.
		if (owned && !connection.isClosed()) {
			connection.close();
		}
	}
}
