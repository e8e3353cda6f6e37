package t3.history.helpers;

import java.time.LocalDateTime;

import org.eclipse.swt.widgets.Shell;

import app.utils.BackgroundTask;
import app.utils.FeatureFlag;
import app.utils.connman.MongoServerConnection;
import audit.AuditSender;
import audit.Context;

/**
 * What the history and the audit record of a write say about where it went.
 */
public final class HistoryHelper {

	/**
	 * Holds only static helpers; never instantiated.
	 */
	private HistoryHelper() {
	}

	/**
	 * Local date and time with no zone, as stored with history entries.
	 */
	public static LocalDateTime currentTime() {
		return LocalDateTime.now();
	}

	/** "database.collection", or the database alone. */
	public static String targetOf(MongoServerConnection connection, String database, String collection) {
		// A null collection gives the database alone; a null database becomes "null" through
		// String.valueOf.
		return collection == null ? String.valueOf(database) : database + "." + collection;
	}

	public static String connectionNameOf(MongoServerConnection connection) {
		// An empty string, not null, when there is no connection; the two methods below do the
		// same.
		return connection == null ? "" : connection.getName();
	}

	public static String connectionTypeOf(MongoServerConnection connection) {
		if (connection == null) {
			return "";
		}
		// Checked first, so a sharded connection is reported as sharded even if it also reports a
		// replica set.
		if (connection.isSharded()) {
			return "sharded cluster";
		}
		return connection.isReplicaSet() ? "replica set" : "standalone";
	}

	public static String connectionDetailsOf(MongoServerConnection connection) {
		return connection == null ? "" : connection.toString();
	}

	/**
	 * Records an edit of the collection for the access manager's audit, when the access manager is
	 * on; the event is sent in the background.
	 */
	public static void recordEdit(Shell shell, MongoServerConnection connection, String database, String collection) {
		// Nothing is sent without a connection or while the access manager flag is off.
		if (connection == null || !FeatureFlag.ACCESS_MANAGER.isEnabled()) {
			return;
		}
		// Built on the calling thread, so the background task sends a context that no longer
		// depends on the connection.
		Context context = Context.builder().withConnectionId(String.valueOf(connection.getId())).build();
		new BackgroundTask(() -> AuditSender.getInstance().sendEvent(context), "Audit edit").start();
	}
}
