package t3.core.access;

import org.eclipse.swt.widgets.Shell;

import app.utils.FeatureFlag;
import app.utils.connman.MongoServerConnection;

/**
 * Whether the access rules let the user write to a collection. Without the access manager every
 * collection of a writable connection may be written, and access is local.
 */
public final class AccessGuard {

	private AccessGuard() {
	}

	/** Access is local unless the access manager governs it. */
	public static boolean isLocal() {
		return !FeatureFlag.ACCESS_MANAGER.isEnabled();
	}

	/** The connection allows writes: it is not locked read-only. */
	public static boolean isWritable(MongoServerConnection connection) {
		// A null connection is never writable.
		return connection != null && !connection.getSettings().isForceLock();
	}

	/**
	 * Only the connection's writability decides; database and collection take no part, so every
	 * collection of a writable connection is allowed.
	 */
	public static boolean isAllowed(MongoServerConnection connection, String database, String collection) {
		return isWritable(connection);
	}

	/** Refuses (by exception) a write the access rules do not allow. */
	public static void ensureAccess(Shell shell, MongoServerConnection connection, String database, String collection) {
		// Refusal is an exception, so a caller cannot go on past a refused write.
		if (!isAllowed(connection, database, collection)) {
			throw new SecurityException("Writing to " + database + "." + collection + " is not allowed on this connection.");
		}
	}
}
