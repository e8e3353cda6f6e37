/*
 * Builds a DbSession of change flags for one collection, where update and deletion share one
 * builder and differ only in the WriteKind they pass.
 */
package app.utils.docsview;

import t3.core.operations.DbSession;
import t3.core.access.AccessGuard;
import app.utils.connman.MongoServerConnection;

/**
 * Creates DB-session change flags for a tab node.
 */
final class ChangeFlagsFactory {

	private ChangeFlagsFactory() {
		// static factory
	}

	/**
	 * Update and delete flags differ only in the WriteKind they use.
	 */
	static DbSession updateFlags(MongoServerConnection session, String databaseName, String collectionName) {
		return buildFlags(WriteKind.UPDATE, session, databaseName, collectionName);
	}

	static DbSession deleteFlags(MongoServerConnection session, String databaseName, String collectionName) {
		return buildFlags(WriteKind.DELETION, session, databaseName, collectionName);
	}

	/**
	 * Local, allowed and enabled are set from AccessGuard the same way for every kind, while the
	 * WriteKind writes its own flag through applyTo.
	 */
	private static DbSession buildFlags(WriteKind writeKind, MongoServerConnection session, String databaseName, String collectionName) {
		// General writability of the connection, stored with setEnabled after the kind-specific
		// flag has been applied.
		var enabled = AccessGuard.isWritable(session);
		var isLocal = AccessGuard.isLocal();
		var isAllowed = AccessGuard.isAllowed(session, databaseName, collectionName);
		var isEnabledFor = writeKind.isEnabledFor(session);

		var changeFlags = new DbSession();
		changeFlags.setLocal(isLocal);
		changeFlags.setAllowed(isAllowed);
		writeKind.applyTo(changeFlags, isEnabledFor);
		changeFlags.setEnabled(enabled);
		return changeFlags;
	}
}
