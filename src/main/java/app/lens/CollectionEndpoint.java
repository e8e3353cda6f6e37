package app.lens;

import java.util.UUID;

/**
 * One side of a comparison: the connection, database and collection, and the query filter and
 * projection (JSON text, null or blank for none) that pick its documents.
 */
public record CollectionEndpoint(UUID connectionId, String database, String collection, String filter,
		String projection) {
}
