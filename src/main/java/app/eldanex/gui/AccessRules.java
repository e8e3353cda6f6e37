/*
 * Static access helpers: a null-tolerant match of a DifferenceLists target against a connection,
 * database and collection name, a first-and-not-second test, and a mapping from an AccessState, an
 * exclusion override and a lazily read read-only flag to an AccessResult.
 */
package app.eldanex.gui;

import java.util.Objects;
import java.util.function.BooleanSupplier;

import app.utils.DifferenceLists;
import app.utils.connman.MongoServerConnection;

final class AccessRules {

	private AccessRules() {
	}

	/**
	 * Connections and names are compared with equals. Equal strings from different sources count
	 * as the same target.
	 */
	static boolean isSameTarget(DifferenceLists diff, MongoServerConnection connection, String databaseName,
			String collectionName) {
		return diff != null
				&& diff.connection.equals(connection)
				&& Objects.equals(diff.databaseName, databaseName)
				&& Objects.equals(diff.collectionName, collectionName);
	}

	static boolean isOnlyFirst(boolean first, boolean second) {
		return first && !second;
	}

	/**
	 * A restricted state is settled first, in order: excluded ID unless allowExcluded, then
	 * read-only, then allowed. A restricted state matching none of these falls through, and
	 * readOnly is read only on that path.
	 */
	static AccessResult checkAccess(AccessState state, boolean allowExcluded, BooleanSupplier readOnly) {
		if (state.isRestricted()) {
			if (state.isIdExcluded() && !allowExcluded) {
				return AccessResult.BLOCKED_ID_EXCLUDED;
			}
			if (state.isReadOnly()) {
				return AccessResult.BLOCKED_READ_ONLY;
			}
			if (state.isAllowed()) {
				return AccessResult.ALLOWED;
			}
		}
		if (readOnly.getAsBoolean()) {
			return AccessResult.BLOCKED_READ_LOCK;
		}
		return AccessResult.ALLOWED;
	}
}
