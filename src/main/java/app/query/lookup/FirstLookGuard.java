/*
 * Turns a request into a FirstLookHandle. Requests that are not collection finds, and requests
 * whose connection is closed or has no client, get the no-op handle. All other requests are keyed
 * by collection and passed to the tracker's getResult, together with a factory for a
 * CollectionSampler over that collection's remembered fields.
 */
package app.query.lookup;

import java.util.function.Supplier;

import app.masking.QueryRequest;
import app.query.masking.FirstLookHandle;
import app.query.remembered.RememberedFieldsRegistry;
import app.utils.connman.MongoServerConnection;

public final class FirstLookGuard {
	private FirstLookGuard() {}

	/**
	 * Entry point for find requests, wired to the default tracker, the default registry and
	 * CollectionSampler.
	 */
	public static FirstLookHandle guardFind(QueryRequest request) {
		return guardWith(request,
			FirstLookRegistry::getInstance, RememberedFieldsRegistry.defaultRegistry(), CollectionSampler::create);
	}

	static FirstLookHandle guardWith(QueryRequest request, Supplier trackerSource,
			RememberedFieldsRegistry registry, SamplerFactory shellSource) {
		var collectionKey = RememberedFieldsRegistry.collectionKeyFor(request);
		// The key check must run first: a present key implies a non-null connection, so isUsable
		// never receives null.
		if(collectionKey.isEmpty() || !isUsable(request.connection()))return FirstLookHandle.NONE;
		var connection = request.connection();
		var database = request.database();
		var collection = request.collection();
		var fields = registry.fieldsFor(collectionKey.get()).orElseThrow();
		return ((FirstLookRegistry) trackerSource.get()).getResult(collectionKey.get(), () -> shellSource.create(connection,
				database, collection, fields));
	}

	private static boolean isUsable(MongoServerConnection connection) {
		return !connection.isClosed() && connection.getClient() != null;
	}
}
