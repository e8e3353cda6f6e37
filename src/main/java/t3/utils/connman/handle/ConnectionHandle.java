package t3.utils.connman.handle;

import app.utils.connman.Connection2;

/**
 * A connection lent to an export for as long as it reads: released when the export is done with
 * it, which closes it when it was opened for the export alone.
 */
public class ConnectionHandle {

	private final Connection2 connection;
	private final boolean owned;

	/**
	 * @param owned whether the connection was opened for this export (and is closed on release)
	 */
	public ConnectionHandle(Connection2 connection, boolean owned) {
		this.connection = connection;
		this.owned = owned;
	}

	public Connection2 getConnection() {
		return connection;
	}

	/** The connection, for as long as the handle is not closed. */
	public Connection2 open() {
		return connection;
	}

	/** Releases the connection (see {@link #release()}). */
	public void close() {
		release();
	}

	public void release() {
		if (owned && !connection.isClosed()) {
			connection.close();
		}
	}
}
