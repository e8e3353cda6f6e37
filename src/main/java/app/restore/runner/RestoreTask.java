/*
 * Drives one restore run on the job's background thread. It reads documents in batches of up to
 * 1000, splits each batch by id into plain, overwrite and create-as-new lists, and submits each
 * non-empty list to a RestoreWriter with the matching mode. When the reader is drained it waits
 * for all inserts, then completes the shared future normally or with the writer's recorded
 * failure. Early exits complete the future exceptionally.
 */
package app.restore.runner;

import com.mongodb.MongoInterruptedException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.bson.Document;
import org.pmw.tinylog.Logger;

import t3.restore.mode.RestoreMode;
import app.restore.model.DocumentId;
import app.restore.model.IdSet;
import t3.restore.source.query.QueryException;
import app.utils.OperationInterruptedException;

/**
 * Receives batches from the BatchReader and
 * triggers restore writes. Writing is done with configured mode.
 *
 * <ul>
 * <li>Selective overwrite.</li>
 * <li>Selective create-as-new.</li>
 * <li>Skipping</li>
 * <li>Streaming processing</li>
 * </ul>
 *
 */
class RestoreTask implements Runnable {

    private final IdSet overwriteIds;
    private final IdSet skipIds;
    private final IdSet insertIds;
    private final String collection;
    private final BatchReader reader;
    private final CompletableFuture<Void> future;
    final RestoreJob job;


    public RestoreTask(RestoreJob job, String collection, IdSet overwriteIds, IdSet skipIds, IdSet insertIds, BatchReader loader, CompletableFuture<Void> future) throws QueryException {
        this.job = job;
        this.collection = collection;
        this.overwriteIds = overwriteIds;
        this.skipIds = skipIds;
        this.insertIds = insertIds;
        this.reader = loader;
        this.future = future;
    }

    @Override
    public void run() {
        // The writer is the outer resource, so the reader closes first. Closing the writer only
        // shuts its executor down, so after an early return the already submitted inserts still
        // run after the future is completed.
        try (RestoreWriter writer = new RestoreWriter(job.mongoConnection, job.connection, job.database, collection)) {
            try (BatchReader reader = this.reader) {
                // init must come before hasNext, which reads from the cursor that init opens.
                reader.init();
                while (reader.hasNext()) {

                    // do database restore in parallel to file reading
                    List<Document> plainBatch = new ArrayList<>();
                    List<Document> overwriteBatch = new ArrayList<>();
                    List<Document> createBatch = new ArrayList<>();

                    // Overwrite wins over create, and create wins over skip. An id in both
                    // overwriteIds and skipIds is still written, with overwrite mode.
                    for (Document doc : reader.nextBatch(1000)) {
                        DocumentId id = DocumentId.fromDocument(doc);
                        if (overwriteIds.contains(id)) {
                            overwriteBatch.add(doc);
                            continue;
                        }
                        if (insertIds.contains(id)) {
                            createBatch.add(doc);
                            continue;
                        }
                        if (skipIds.contains(id)) {
                            continue;
                        }
                        // Ids found in none of the three sets are written with ABORT mode.
                        plainBatch.add(doc);
                    }

                    // plain batch
                    if (!plainBatch.isEmpty()) {
                        // Interruption is checked only before each submit, so cancel takes effect
                        // between submissions. An interrupt that surfaces as InterruptedException
                        // or MongoInterruptedException lands in the first catch below instead.
                        if (Thread.currentThread().isInterrupted()) {
                            future.completeExceptionally(new OperationInterruptedException("Restore process was stopped by user."));
                            return;
                        }
                        // submit returns false when the executor rejects the task, for example
                        // after a failing InsertTask shut it down. getFailure then holds that
                        // earlier error, or else the rejection.
                        if (!writer.submit(plainBatch, RestoreMode.ABORT)) {
                            future.completeExceptionally(writer.getFailure());
                            return;
                        }
                    }

                    if (!overwriteBatch.isEmpty()) {
                        // overwrite batch
                        if (Thread.currentThread().isInterrupted()) {
                            future.completeExceptionally(new OperationInterruptedException("Restore process was stopped by user."));
                            return;
                        }
                        if (!writer.submit(overwriteBatch, RestoreMode.OVERWRITE_EXISTING_DOCUMENTS)) {
                            future.completeExceptionally(writer.getFailure());
                            return;
                        }
                    }

                    if (!createBatch.isEmpty()) {
                        // create new documents batch
                        if (Thread.currentThread().isInterrupted()) {
                            future.completeExceptionally(new OperationInterruptedException("Restore process was stopped by user."));
                            return;
                        }
                        if (!writer.submit(createBatch, RestoreMode.ALWAYS_INSERT_AS_NEW_DOCUMENTS)) {
                            future.completeExceptionally(writer.getFailure());
                            return;
                        }
                    }
                }
            }
            // awaitFinish shuts the pool down and blocks until queued inserts have run, so the
            // success flag and failure are settled when read below.
            writer.awaitFinish();
            if (writer.isSuccessful()) {
                future.complete(null);
            } else {
                // The success flag is cleared only by a failing InsertTask, which also stores its
                // exception in the failure reference.
                future.completeExceptionally(writer.getFailure());
            }
        } catch (InterruptedException | MongoInterruptedException e) {
            Logger.error(e);
            future.completeExceptionally(new OperationInterruptedException("Restore process was stopped by user."));
            // The interrupt flag is set again, so the background thread stays marked as
            // interrupted after the future is completed.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            Logger.error(e);
            future.completeExceptionally(e);
            Thread.currentThread().interrupt();
        }
    }
}
