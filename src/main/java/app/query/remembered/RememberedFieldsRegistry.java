/*
 * Maps each collection, keyed by connection id, database and collection name, to its
 * RememberedFields; all entries share one ScanOptions. fieldsFor creates entries on demand with
 * computeIfAbsent, so concurrent callers for the same key share one instance. The existing methods
 * only look up, so readers add no entries. Request-based lookups apply only to collection find
 * views.
 */
package app.query.remembered;

import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import app.masking.QueryRequest;
import app.masking.ViewKind;

public final class RememberedFieldsRegistry {

	private final ScanOptions policy;

	private final ConcurrentMap<CollectionKey, RememberedFields> fieldsByCollection = new ConcurrentHashMap<>();

	/**
	 * The constructor is package-private; other callers reach the shared instance through
	 * defaultRegistry.
	 */
	RememberedFieldsRegistry(ScanOptions policy) {
		this.policy = Objects.requireNonNull(policy);
	}

	public static RememberedFieldsRegistry defaultRegistry() {
		return RegistryHolder.DEFAULT_REGISTRY;
	}

	public Optional<RememberedFields> fieldsFor(CollectionKey collectionKey) {
		if (collectionKey == null) return Optional.empty();
		// The result is never empty for a non-null key, which lets callers use orElseThrow.
		return Optional.of(fieldsByCollection.computeIfAbsent(collectionKey,
			key -> new RememberedFields(policy)));
	}

	public Optional<RememberedFields> fieldsForRequest(QueryRequest request) {
		return collectionKeyFor(request).flatMap(this::fieldsFor);
	}

	public Optional<RememberedFields> existingForRequest(QueryRequest request) {
		return collectionKeyFor(request).flatMap(this::existingFor);
	}

	public Optional<RememberedFields> existingFor(CollectionKey collectionKey) {
		return collectionKey == null ? Optional.empty()
			: Optional.ofNullable(fieldsByCollection.get(collectionKey));
	}

	public static Optional<CollectionKey> collectionKeyFor(QueryRequest request) {
		return isFind(request) ? keyFor(request) : Optional.empty();
	}

	/**
	 * Unlike collectionKeyFor, this accepts any non-null view kind.
	 */
	public static Optional<CollectionKey> keyFor(QueryRequest request) {
		if (!isKeyable(request)) return Optional.empty();
		return CollectionKey.of(request.connection().getId(), request.database(), request.collection());
	}

	private static boolean isKeyable(QueryRequest request) {
		return request != null
			&& request.viewKind() != null
			&& request.connection() != null;
	}

	/**
	 * A null request or any other view kind yields no key.
	 */
	private static boolean isFind(QueryRequest request) {
		return request != null && request.viewKind() == ViewKind.COLLECTION_FIND;
	}

	public int countCollections() {
		return fieldsByCollection.size();
	}

	@Override
	public String toString() {
		return "RememberedFieldsRegistry[collections=" + fieldsByCollection.size() + "]";
	}
}
