package t3.searchindex;

import java.util.Set;

import app.utils.connman.MongoServerConnection;
import app.utils.connman.mongodb.CollectionType;
import app.utils.docsview.ReadOnlyMode;
import t3.utils.connman.version.ServerVersion;

/** Which deployments and collections can hold search indexes. */
public final class SearchIndexSupport {

	/** The first server version with the search index commands ($listSearchIndexes, createSearchIndexes). */
	static final ServerVersion MIN_VERSION = ServerVersion.of(6, 0, 7);

	/**
	 * Search indexes are never offered on these databases, whatever the server version.
	 */
	private static final Set<String> SYSTEM_DATABASES = Set.of("admin", "local", "config");

	private SearchIndexSupport() {
	}

	/**
	 * Whether search indexes can be used in a database of a connection: not a system database,
	 * and a server new enough (or of a version not known yet). Whether the deployment really runs
	 * search shows only when the indexes are listed.
	 */
	public static boolean isSearchSupported(MongoServerConnection connection, String database) {
		// A null connection or database gives false, not an exception.
		if (connection == null || database == null || SYSTEM_DATABASES.contains(database)) {
			return false;
		}
		// An unknown version counts as supported, so the later listing is what finds out whether
		// search is there.
		return !connection.isVersionKnown() || connection.isAtLeast(MIN_VERSION);
	}

	/** Whether search indexes can be managed on a collection: a writable connection and a plain collection. */
	public static boolean isWritable(ReadOnlyMode accessMode, CollectionType collectionType) {
		// Read-only wins over any collection type.
		if (accessMode == ReadOnlyMode.READ_ONLY) {
			return false;
		}
		// A null type counts as writable; any type other than these two does not.
		return collectionType == null || collectionType == CollectionType.COLLECTION
				|| collectionType == CollectionType.CLUSTERED_COLLECTION;
	}
}
