package t3.utils.export;

import t3.utils.connman.wrapper.ConnectionWrapper;

/**
 * What a transfer page checks about its target and shows about it: the source, the target's
 * connection (with its server and user), database and collection, the error that keeps the page
 * from going on (null when there is none), and whether the target is locked read-only.
 */
public interface ValidationRules {

	/**
	 * Text naming what the page reads from, shown beside the target.
	 */
	String getSourceDescription();

	String getConnectionName();

	default String getDatabaseName() {
		return null;
	}

	default String getCollectionName() {
		return null;
	}

	/** The first detail of the target connection: its server(s). */
	default String getPrimaryDetail() {
		return null;
	}

	/** The second detail of the target connection: the user it signs in as. */
	default String getSecondaryDetail() {
		return null;
	}

	/** Null when the target is valid. */
	String getValidationError();

	/**
	 * True when the target may only be read, so the page shows it but the transfer cannot write to
	 * it.
	 */
	boolean isReadOnlyLocked();

	/** The server(s) of a connection, as host:port; null without a connection. */
	default String primaryDetailOf(ConnectionWrapper connection) {
		// Read from the connection's settings each call.
		return connection == null ? null : connection.getSettings().getDisplayHost();
	}

	/** The user a connection signs in as; null without a connection or user. */
	default String secondaryDetailOf(ConnectionWrapper connection) {
		// A connection without a user gives null, not an empty name.
		return connection == null || !connection.getSettings().hasUser() ? null : connection.getSettings().getUserName();
	}
}
