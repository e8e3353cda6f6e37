package app.query.remembered;

import java.util.Optional;

/** A collection on one saved connection: the key of its remembered fields. */
public record CollectionKey(Object server, String database, String collection) {

	/** Empty when any part is missing. */
	public static Optional<CollectionKey> of(Object server, String database, String collection) {
		// Empty strings count as missing, just like nulls; the server is checked only for null.
		if (server == null || database == null || database.isEmpty() || collection == null || collection.isEmpty()) {
			return Optional.empty();
		}
		// The record constructor checks nothing; only of() guarantees every part is present.
		return Optional.of(new CollectionKey(server, database, collection));
	}
}
