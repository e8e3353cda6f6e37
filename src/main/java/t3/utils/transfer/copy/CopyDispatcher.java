package t3.utils.transfer.copy;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Supplier;

import org.bson.Document;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;

import app.eldanex.gui.CompareSettings;
import app.utils.connman.MongoServerConnection;
import app.utils.connman.MongoConnectionManager;
import app.utils.connman.ServerCommandFactory;
import app.utils.docsview.Cancelable;
import app.utils.docsview.RequestHandle;
import t3.utils.connman.version.ServerVersion;
import t3.utils.export.ExportIdPolicy;
import t3.utils.export.task.CopyViewWorker;
import t3.utils.export.task.writer.MongoWriter;
import t3.utils.jobs.CompositeJob;
import t3.utils.jobs.JobRunner;
import t3.utils.transfer.copy.tasks.CopyTaskHandle;

/**
 * Runs the collection copies of a paste, each in the background, reporting to its job: the
 * documents of the source collection go into the target collection (a clashing _id is handled by
 * the request's id policy), then the source's indexes are created on the target. A copy the server
 * can do itself (both collections on one server, an id policy it can express) runs there as an
 * aggregation ending in $merge or $out; any other copy reads the documents and writes them.
 */
public class CopyDispatcher {

	/**
	 * The cursor batch size and the progress step: progress is reported every 1000 written
	 * documents.
	 */
	private static final int BATCH_SIZE = 1000;
	/** $merge needs MongoDB 4.2. */
	private static final ServerVersion MERGE_VERSION = ServerVersion.of(4, 2);
	/** $out naming another database needs MongoDB 4.4. */
	private static final ServerVersion OUT_DB_VERSION = ServerVersion.of(4, 4);

	/**
	 * Every copy gets its own thread, with no limit on how many run at once. Daemon threads do not
	 * hold the JVM open at exit.
	 */
	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
		Thread thread = new Thread(runnable, "Collection copy");
		thread.setDaemon(true);
		return thread;
	});

	/**
	 * The jobs, connections and shell of the window are accepted for the callers that pass them;
	 * each request brings its own connections and job.
	 */
	public CopyDispatcher(JobRunner jobs, MongoConnectionManager connections, Supplier<Shell> shell) {
	}

	/**
	 * Whether the server can do the copy itself: both collections are on the same server (4.2 or
	 * newer), they are not the same collection, and the id policy is one $merge or $out can follow
	 * (a new _id for a document cannot be made there).
	 */
	public static boolean canApply(MongoServerConnection sourceServer, String sourceDatabase, String sourceCollection,
			MongoServerConnection targetServer, String targetDatabase, String targetCollection, ExportIdPolicy policy) {
		// The two new-id policies need a fresh _id for a document, which neither $merge nor $out
		// can make.
		if (sourceServer == null || targetServer == null || policy == ExportIdPolicy.INSERT_WITH_NEW_ID_ON_CLASH
				|| policy == ExportIdPolicy.ALWAYS_INSERT_WITH_NEW_ID) {
			return false;
		}
		// $merge and $out write only to databases on the server that runs the aggregation.
		if (!targetServer.isSameServer(sourceServer)) {
			return false;
		}
		// Copying a collection into itself goes through the client path. Two null names count as
		// equal.
		if (Objects.equals(sourceDatabase, targetDatabase) && Objects.equals(sourceCollection, targetCollection)) {
			return false;
		}
		ServerVersion version = targetServer.getServerVersion();
		// An unknown version counts as too old. Whether $out may name another database (4.4) is
		// decided when copying.
		return version != null && version.isAtLeast(MERGE_VERSION);
	}

	/** Starts the copy now. */
	public RequestHandle createCopyTask(CompositeJob progress, CompareSettings settings) {
		// With no prerequisites, allOf is complete at once and the copy is submitted right away on
		// this thread.
		return start(progress, CopyRequest.of(settings), List.of(), new CompletableFuture<>());
	}

	/**
	 * Starts the copy of one collection into a collection of the target (a paste into a database);
	 * with replace the target collection is dropped first. The copy dialog's format and options
	 * take no part in a collection-to-collection copy.
	 */
	public RequestHandle copyDocuments(MongoServerConnection sourceServer, String sourceDatabase, String sourceCollection,
			CompositeJob progress, MongoServerConnection targetServer, String targetDatabase, String targetCollection,
			ExportIdPolicy policy, boolean replace, Object format, Object options) {
		// Replace overrides the given policy with dropping the target first.
		return start(progress, new CopyRequest(sourceServer, sourceDatabase, sourceCollection, targetServer, targetDatabase,
				targetCollection, replace ? ExportIdPolicy.DROP_EXISTING_COLLECTION : policy), List.of(), new CompletableFuture<>());
	}

	/** Starts creating a view like the given one (same source and pipeline) in the target database. */
	public RequestHandle copyViews(ServerCommandFactory view, CompositeJob progress, MongoServerConnection targetServer,
			String targetDatabase, String targetName) {
		// On success the view is added to the target connection before the job completes.
		CopyViewWorker copy = new CopyViewWorker(targetServer, view, targetDatabase, targetName, (error, message) -> {
			if (error == null) {
				targetServer.addView(targetDatabase, targetName);
				progress.complete();
			} else {
				Logger.error((Throwable) error, "Copying view {} failed", view.name);
				progress.fail((Throwable) error);
			}
		});
		RequestHandle request = new RequestHandle();
		request.attach(copy, EXECUTOR.submit(copy));
		return request;
	}

	/** Starts the copy now; copies created with it as a prerequisite wait until it has ended. */
	public CopyTaskHandle createPrerequisiteTask(CompositeJob progress, CompareSettings settings) {
		// Completed in every case: from run's finally, or when the copy is cancelled before it
		// starts. Dependents wait on it.
		CompletableFuture<Void> ended = new CompletableFuture<>();
		return new CopyTaskHandle(start(progress, CopyRequest.of(settings), List.of(), ended), ended);
	}

	/** Starts the copy once every prerequisite copy has ended, however it ended. */
	public RequestHandle createDependentTask(CompositeJob progress, CompareSettings settings, List<CopyTaskHandle> prerequisites) {
		// The dependent's own end future is not handed out, so nothing can wait for this copy.
		return start(progress, CopyRequest.of(settings), prerequisites, new CompletableFuture<>());
	}

	/** What one collection copy reads and where it writes. */
	record CopyRequest(MongoServerConnection sourceServer, String sourceDatabase, String sourceCollection, MongoServerConnection targetServer,
			String targetDatabase, String targetCollection, ExportIdPolicy policy) {

		/**
		 * The target collection takes the settings' own name, the source collection the node's
		 * name.
		 */
		static CopyRequest of(CompareSettings settings) {
			return new CopyRequest(settings.getSourceServer(), settings.getSourceInfo().getName(), settings.getNode().getName(),
					settings.getTargetServer(), settings.getTargetInfo().getName(), settings.getName(),
					settings.getExportSettings());
		}
	}

	private RequestHandle start(CompositeJob progress, CopyRequest settings, List<CopyTaskHandle> prerequisites,
			CompletableFuture<Void> ended) {
		CollectionCopy copy = new CollectionCopy(progress, settings, ended);
		RequestHandle request = new RequestHandle();
		// Attached without a future first, so the request can be cancelled while it waits for
		// prerequisites.
		request.attach(copy, null);
		List<CompletableFuture<Void>> waits = new ArrayList<>();
		for (CopyTaskHandle prerequisite : prerequisites) {
			waits.add(prerequisite.getEnded());
		}
		// whenComplete rather than thenRun: a prerequisite that completed exceptionally does not
		// stop this copy.
		CompletableFuture.allOf(waits.toArray(CompletableFuture[]::new)).whenComplete((ignored, error) -> {
			// Cancelled while waiting, the copy never runs, but ended is completed so its
			// dependents do not wait forever.
			if (request.isCancelled()) {
				ended.complete(null);
				return;
			}
			Future<?> future = EXECUTOR.submit(copy);
			// Attached again, now with the running future.
			request.attach(copy, future);
		});
		return request;
	}

	/** One collection copy; it reports to its job and completes its future when it has ended. */
	static final class CollectionCopy implements Cancelable, Runnable {

		private final CompositeJob progress;
		private final CopyRequest settings;
		private final CompletableFuture<Void> ended;
		/**
		 * These fields are read by other threads (progress display, cancel) while the copy thread
		 * writes them.
		 */
		private volatile boolean running;
		private volatile boolean finished;
		private volatile boolean cancelled;
		/**
		 * Only the copy thread writes done, so its increment needs no lock.
		 */
		private volatile long done;
		private volatile long total;

		CollectionCopy(CompositeJob progress, CopyRequest settings, CompletableFuture<Void> ended) {
			this.progress = progress;
			this.settings = settings;
			this.ended = ended;
		}

		@Override
		public void run() {
			running = true;
			try {
				MongoCollection<Document> source = settings.sourceServer().getDatabase(settings.sourceDatabase())
						.getCollection(settings.sourceCollection());
				MongoCollection<Document> target = settings.targetServer().getDatabase(settings.targetDatabase())
						.getCollection(settings.targetCollection());
				// An estimate, so done can pass total or stop short of it; at the end done is set
				// to total.
				total = source.estimatedDocumentCount();
				progress.setProgress(0, total);
				// Decided again at run time from the server's current version.
				if (canApply(settings.sourceServer(), settings.sourceDatabase(), settings.sourceCollection(),
						settings.targetServer(), settings.targetDatabase(), settings.targetCollection(),
						settings.policy())) {
					copyOnServer(source);
				} else {
					copyDocuments(source, target);
				}
				// A cancelled copy neither copies indexes nor completes the job; ended still
				// completes in finally.
				if (!cancelled) {
					copyIndexes(source);
					done = total;
					progress.setProgress(done, total);
					progress.complete();
				}
			} catch (RuntimeException e) {
				// Only runtime exceptions fail the job; an Error skips the report but still
				// reaches finally.
				Logger.error(e, "Copying {} failed", settings.sourceCollection());
				progress.fail(e);
			} finally {
				running = false;
				finished = true;
				// ended completes last, after the job has its final state, so dependents start
				// only then.
				ended.complete(null);
			}
		}

		private void copyDocuments(MongoCollection<Document> source, MongoCollection<Document> target) {
			MongoWriter writer = new MongoWriter(target, settings.policy());
			// The writer is closed in finally even after a cancel or a failure.
			writer.open();
			try (MongoCursor<Document> documents = source.find().batchSize(BATCH_SIZE).iterator()) {
				while (!cancelled && documents.hasNext()) {
					writer.write(documents.next());
					done++;
					if (done % BATCH_SIZE == 0) {
						progress.setProgress(done, total);
					}
				}
				// A cancelled copy closes the writer without finishing it.
				if (!cancelled) {
					writer.finish(null);
				}
			} finally {
				writer.close();
			}
		}

		private void copyOnServer(MongoCollection<Document> source) {
			Document into = new Document("db", settings.targetDatabase()).append("coll", settings.targetCollection());
			Document last;
			// A missing policy is taken as ABORT, which makes $merge fail on the first clashing
			// _id.
			ExportIdPolicy policy = settings.policy() == null ? ExportIdPolicy.ABORT : settings.policy();
			ServerVersion version = settings.targetServer().getServerVersion();
			// With 4.4 or newer, $out replaces the target collection in one stage; older servers
			// drop it first and then use $merge.
			if (policy == ExportIdPolicy.DROP_EXISTING_COLLECTION && version.isAtLeast(OUT_DB_VERSION)) {
				last = new Document("$out", into);
			} else {
				// Clearing keeps the target collection and its indexes; dropping removes both.
				// Either happens before the aggregation starts.
				if (policy == ExportIdPolicy.CLEAR_EXISTING_COLLECTION) {
					settings.targetServer().getDatabase(settings.targetDatabase()).getCollection(settings.targetCollection())
							.deleteMany(new Document());
				} else if (policy == ExportIdPolicy.DROP_EXISTING_COLLECTION) {
					settings.targetServer().getDatabase(settings.targetDatabase()).getCollection(settings.targetCollection())
							.drop();
				}
				// Matching on _id: OVERWRITE_EXISTING replaces and SKIP keeps the existing
				// document. Any other policy fails the aggregation, and the documents merged
				// before the clash stay.
				last = new Document("$merge", new Document("into", into).append("on", "_id")
						.append("whenMatched", policy == ExportIdPolicy.OVERWRITE_EXISTING ? "replace"
								: policy == ExportIdPolicy.SKIP ? "keepExisting" : "fail")
						.append("whenNotMatched", "insert"));
			}
			// The output stage is the only stage, so every source document is copied. Progress
			// does not move until the aggregation ends.
			source.aggregate(List.of(last)).allowDiskUse(true).toCollection();
		}

		/** The source's indexes, but _id's, are created on the target (an existing one is kept). */
		private void copyIndexes(MongoCollection<Document> source) {
			// Every collection already has the _id index.
			for (Document index : source.listIndexes()) {
				if ("_id_".equals(index.getString("name"))) {
					continue;
				}
				// The index as listed (key, name and options) without what createIndexes does not take.
				Document spec = new Document(index);
				// Without "v" the target server picks its own index version; "ns" is listed only
				// by older servers.
				spec.remove("v");
				spec.remove("ns");
				// An index that fails is logged and skipped; the copy still completes.
				try {
					settings.targetServer().getDatabase(settings.targetDatabase())
							.runCommand(new Document("createIndexes", settings.targetCollection()).append("indexes", List.of(spec)));
				} catch (RuntimeException e) {
					Logger.warn(e, "Index {} was not copied to {}", index.getString("name"), settings.targetCollection());
				}
			}
		}

		@Override
		public void cancel() {
			// Only a flag: the client copy checks it before each document, but an aggregation
			// already sent runs to its end.
			cancelled = true;
		}

		@Override
		public boolean isRunning() {
			return running;
		}

		@Override
		public boolean isFinished() {
			return finished;
		}

		@Override
		public long getProgress() {
			return done;
		}

		@Override
		public long getTotal() {
			return total;
		}
	}
}
