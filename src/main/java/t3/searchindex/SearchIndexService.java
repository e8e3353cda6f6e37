package t3.searchindex;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.bson.Document;
import org.pmw.tinylog.Logger;

import com.mongodb.MongoCommandException;
import com.mongodb.MongoNamespace;
import com.mongodb.client.AggregateIterable;
import com.mongodb.client.MongoCollection;

import app.utils.connman.MongoServerConnection;
import app.vectorsearch.IndexSpec;
import app.vectorsearch.SearchQuery;
import app.vectorsearch.VectorSearchIndexEntry;
import t3.common.oidc.Either;
import t3.common.oidc.Left;
import t3.common.oidc.Right;

/**
 * Lists, creates, updates, drops and tries out the search indexes of a collection through the
 * driver ({@code $listSearchIndexes}, {@code createSearchIndexes}, {@code updateSearchIndex},
 * {@code dropSearchIndex}, and an aggregation for a test query). Each call runs in the
 * background and completes with the result or the failure; a deployment without search
 * completes with a {@link NotSupportedError}.
 */
public class SearchIndexService {

	/**
	 * Server error codes that mean the deployment has no search: CommandNotFound, IllegalOperation,
	 * CommandNotSupported, an unknown pipeline stage, and SearchNotEnabled.
	 */
	private static final Set<Integer> NOT_SUPPORTED_CODES = Set.of(59, 20, 115, 40324, 31082, 6047401);

	/**
	 * Daemon threads never keep the JVM from exiting while a call still runs. The cached pool
	 * starts a thread per concurrent call and reuses idle ones.
	 */
	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
		Thread thread = new Thread(runnable, "Search indexes");
		thread.setDaemon(true);
		return thread;
	});

	/** The search indexes of a collection, read now on the calling thread. */
	public Either<CommandFailure, List<VectorSearchIndexEntry>> listSearchIndexes(MongoServerConnection connection, String database,
			String collection) {
		// Blocks the caller for the whole network round trip; the async variant runs the same
		// listing on the pool.
		return run(() -> list(connection, database, collection));
	}

	public CompletableFuture<Either<CommandFailure, List<VectorSearchIndexEntry>>> listSearchIndexesAsync(MongoServerConnection connection,
			String database, String collection) {
		return async(() -> list(connection, database, collection));
	}

	/** Creates an index and completes with the collection's indexes afterwards. */
	public CompletableFuture<Either<CommandFailure, List<VectorSearchIndexEntry>>> createSearchIndexAsync(MongoServerConnection connection,
			MongoNamespace namespace, IndexSpec spec) {
		return async(() -> {
			// The listing is read after the command returns, in the same background task, so one
			// result covers both; a failure in either becomes the Left.
			collection(connection, namespace).createSearchIndexes(List.of(spec.toSearchIndexModel()));
			return list(connection, namespace.getDatabaseName(), namespace.getCollectionName());
		});
	}

	/** Replaces the definition of an index and completes with the collection's indexes afterwards. */
	public CompletableFuture<Either<CommandFailure, List<VectorSearchIndexEntry>>> updateSearchIndexAsync(MongoServerConnection connection,
			MongoNamespace namespace, IndexSpec spec) {
		return async(() -> {
			// The name only selects the index; it is not changed.
			collection(connection, namespace).updateSearchIndex(spec.getName(), spec.getDefinition());
			return list(connection, namespace.getDatabaseName(), namespace.getCollectionName());
		});
	}

	/** Drops an index and completes with the collection's indexes afterwards. */
	public CompletableFuture<Either<CommandFailure, List<VectorSearchIndexEntry>>> dropSearchIndexAsync(MongoServerConnection connection,
			MongoNamespace namespace, String name) {
		return async(() -> {
			collection(connection, namespace).dropSearchIndex(name);
			return list(connection, namespace.getDatabaseName(), namespace.getCollectionName());
		});
	}

	/** Runs a test query's pipeline against the collection and completes with the documents found. */
	public CompletableFuture<Either<CommandFailure, List<Document>>> testSearchIndexAsync(MongoServerConnection connection,
			MongoNamespace namespace, SearchQuery query) {
		return async(() -> {
			AggregateIterable<Document> aggregate = collection(connection, namespace).aggregate(query.getPipeline());
			// Without a maxTime in the query, no time limit is set here.
			query.getMaxTimeMs().ifPresent(ms -> aggregate.maxTime(ms, TimeUnit.MILLISECONDS));
			// Every document is read into one list, so the pipeline's own limit is what bounds its
			// size.
			return aggregate.into(new ArrayList<>());
		});
	}

	private static List<VectorSearchIndexEntry> list(MongoServerConnection connection, String database, String collection) throws Exception {
		List<VectorSearchIndexEntry> entries = new ArrayList<>();
		// A document that fails to convert ends the listing, and run turns that failure into a
		// CommandFailure.
		for (Document document : connection.getDatabase(database).getCollection(collection).listSearchIndexes()) {
			entries.add(VectorSearchIndexEntry.fromDocument(document));
		}
		return entries;
	}

	private static MongoCollection<Document> collection(MongoServerConnection connection, MongoNamespace namespace) {
		return connection.getDatabase(namespace.getDatabaseName()).getCollection(namespace.getCollectionName());
	}

	private static <T> CompletableFuture<Either<CommandFailure, T>> async(Work<T> work) {
		// run catches every Exception, so the future completes normally with a Left rather than
		// exceptionally.
		return CompletableFuture.supplyAsync((Supplier<Either<CommandFailure, T>>) () -> run(work), EXECUTOR);
	}

	/**
	 * Runs the work on the current thread and turns its result or any Exception into an Either;
	 * Errors still propagate.
	 */
	private static <T> Either<CommandFailure, T> run(Work<T> work) {
		try {
			return new Right<>(work.run());
		} catch (MongoCommandException e) {
			// Only these codes mean search is absent; any other command error stays a plain
			// CommandFailure.
			if (NOT_SUPPORTED_CODES.contains(e.getErrorCode())) {
				// At debug level, since a deployment without search is an expected case.
				Logger.debug("Search indexes are not supported here: {}", e.getErrorMessage());
				return new Left<>(new NotSupportedError(e));
			}
			return new Left<>(new CommandFailure(e));
		} catch (Exception e) {
			return new Left<>(new CommandFailure(e));
		}
	}

	@FunctionalInterface
	private interface Work<T> {
		T run() throws Exception;
	}
}
