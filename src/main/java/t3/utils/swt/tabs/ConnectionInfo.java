package t3.utils.swt.tabs;

import java.util.UUID;
import java.util.function.Consumer;

import org.eclipse.swt.widgets.Composite;

import app.utils.connman.MongoServerConnection;
import app.utils.connman.MongoConnectionManager;
import t3.utils.state.CompositeBase;

/**
 * Tab content that works on one connection (and, in subclasses, one database or collection of it).
 * The connection's id is kept after the connection closes, so a tab can find its connection again
 * when it is reopened.
 */
public abstract class ConnectionInfo extends TabContent {

	private MongoServerConnection connection;
	private UUID connectionUuid;
	private boolean readOnly;
	/** What a restored tab does once its connection is open again (run once). */
	private Consumer<MongoServerConnection> restoreCallback;

	public ConnectionInfo(Composite parent, int style, MongoServerConnection connection) {
		super(parent, style);
		setConnection(connection);
	}

	public MongoServerConnection getConnection() {
		return connection;
	}

	/** Switches the tab to the connection (null when it closed); the id of the last one is kept. */
	public void setConnection(MongoServerConnection connection) {
		this.connection = connection;
		// A null connection leaves connectionUuid unchanged, so the tab can still find its
		// connection after it closes.
		if (connection != null) {
			connectionUuid = connection.getUuid();
		}
	}

	/**
	 * Called by a restoring constructor before restoreConnection: the tab takes no input until its
	 * connection is open again.
	 */
	public void prepareRestore() {
		setEnabled(false);
	}

	/**
	 * Finds the connection again whose id the saved state holds under "connectionId" and then runs
	 * the callback with it; while that connection is not open, the tab waits for it (see
	 * {@link #restoreConnection()}).
	 */
	public void restoreConnection(CompositeBase state, Consumer<MongoServerConnection> onConnected) {
		restoreCallback = onConnected;
		// While the connection is not open, the callback stays stored and runs on a later
		// restoreConnection() call.
		if (restoreConnection(state) != null) {
			restoreConnection();
		}
	}

	/** The open connection with the saved id, or null (the id is kept either way). */
	public MongoServerConnection restoreConnection(CompositeBase state) {
		Object id = state.get("connectionId");
		if (id == null) {
			return null;
		}
		// A stored id that is not a valid UUID makes UUID.fromString throw
		// IllegalArgumentException.
		connectionUuid = UUID.fromString(id.toString());
		return MongoConnectionManager.getInstance().getConnection(connectionUuid);
	}

	/** Called when a connection opens: takes it if it is the one the tab was restored for. */
	public void restoreConnection() {
		// With no known id, or while that connection is closed, nothing changes and any stored
		// callback keeps waiting.
		MongoServerConnection open = connectionUuid == null ? null : MongoConnectionManager.getInstance().getConnection(connectionUuid);
		if (open == null) {
			return;
		}
		setConnection(open);
		setEnabled(true);
		// The callback is cleared before it runs, so it runs at most once, even if it leads to
		// another restoreConnection call.
		Consumer<MongoServerConnection> callback = restoreCallback;
		restoreCallback = null;
		if (callback != null) {
			callback.accept(open);
		}
	}

	/** Writes the id of the tab's connection into the state, where restoreConnection reads it. */
	public void saveBaseState(CompositeBase state) {
		// A tab that never had a connection writes null under the key.
		state.put("connectionId", connectionUuid == null ? null : connectionUuid.toString());
	}

	/** The id of the tab's connection, also while the connection is closed. */
	public UUID getConnectionUuid() {
		return connectionUuid;
	}

	/** The database the tab works on, or null. */
	public String getDatabaseName() {
		return null;
	}

	/** The collection the tab works on, or null. */
	public String getCollectionName() {
		return null;
	}

	public String getDatabase() {
		return getDatabaseName();
	}

	public String getCollection() {
		return getCollectionName();
	}

	/** The name the tab is matched by when its target is renamed or dropped: its collection, else its database. */
	public String getTargetName() {
		return getCollectionName() != null ? getCollectionName() : getDatabaseName();
	}

	/** True when the tab's connection is open. */
	public boolean isConnected() {
		return connection != null && connection.isConnected();
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	/** Whether the tab closes when its connection closes (else it waits for the connection). */
	public boolean closesWithConnection() {
		return true;
	}

	/** The tab area the tab is in, or null while it is not in a folder. */
	public TabFolderManager getManager() {
		DTabFolder folder = getFolder();
		return folder == null ? null : folder.getController();
	}
}
