/*
 * Starts a restore of one collection on a background thread. execute picks a batch reader by
 * action type and hands it, with the id sets, to a RestoreTask. It returns a future that the task
 * completes, and cancel interrupts that thread. The task builds its writer from this job's
 * connection and database fields.
 */
package app.restore.runner;

import java.util.concurrent.CompletableFuture;

import app.restore.model.IdSet;
import t3.history.action.ActionType;
import t3.history.action.RestoreOptions;
import t3.history.query.store.impl.DatabaseStore;
import t3.history.query.factory.CollectionFactory;
import t3.restore.source.query.QueryException;
import app.utils.BackgroundTask;
import app.utils.connman.MongoServerConnection;
import t3.utils.mongo.MongoConnection;

public class RestoreJob {

    final MongoConnection mongoConnection;
    final MongoServerConnection connection;
    final String database;
    private BackgroundTask worker;

    public RestoreJob(MongoConnection mongoConnection, MongoServerConnection connection, String database) {
        this.mongoConnection = mongoConnection;
        this.connection = connection;
        this.database = database;
    }


    public CompletableFuture<Void> execute(
            String collection,
            IdSet overwriteIds,
            IdSet skipIds,
            IdSet insertIds,
            RestoreOptions options,
            ActionType actionType
    ) {
        CompletableFuture<Void> future = new CompletableFuture<>();

        try {

            // Delete actions read stored records as they are; Update actions read change entries
            // and apply them to the matching documents found in the collection.
            BatchReader reader;
            if (actionType == ActionType.Delete) {
                reader = new FindBatchReader(
                        new CollectionFactory(new DatabaseStore(connection, database)),
                        collection,
                        options
                );
            }
            else if (actionType == ActionType.Update) {
                reader = new CollectionBatchReader(
                        new CollectionFactory(new DatabaseStore(connection, database)),
                        connection,
                        database,
                        collection,
                        options
                );
            }
            else {
                // This is not a QueryException, so it escapes execute to the caller instead of
                // completing the future.
                throw new RuntimeException("Not supported action type: " + actionType);
            }

            RestoreTask restoreTask = new RestoreTask(
                    this,
                    collection,
                    overwriteIds,
                    skipIds,
                    insertIds,
                    reader,
                    future
            );

            // worker holds only the most recently started thread, so after several execute calls
            // cancel interrupts only the last one.
            worker = new BackgroundTask(restoreTask, RestoreJob.class.getSimpleName());
            worker.start();
        }
        catch (QueryException e) {
            // The QueryException declared by the RestoreTask constructor is reported through the
            // returned future rather than thrown.
            future.completeExceptionally(e);
        }
        return future;
    }

    public void cancel() {
        // Before any execute call worker is null, and cancel does nothing.
        if (worker != null) {
            worker.interrupt();
        }
    }
}
