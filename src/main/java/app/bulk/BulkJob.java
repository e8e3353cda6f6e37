/*
 * Starts a bulk delete, update or upsert on a background worker and returns a future that later
 * completes with the finished job context. The constructor stores a base context carrying a
 * history filter. Each submit call copies that context with a fresh future, chooses the operation
 * from the action and upsert flag, and starts a new worker. Only the latest worker is kept, so
 * cancel and the status checks refer to the last submission.
 */
package app.bulk;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.pmw.tinylog.Logger;

import t3.history.action.ActionType;
import app.bulk.ops.BaseOperation;
import app.bulk.ops.DeleteOperation;
import app.bulk.ops.UpdateOperation;
import app.bulk.ops.UpsertOperation;
import t3.history.query.factory.CollectionFactory;
import t3.restore.source.query.QueryException;
import t3.history.query.store.impl.DatabaseStore;
import app.utils.BackgroundTask;
import app.utils.connman.MongoServerConnection;

public class BulkJob {
    private final BulkJobContext context;
    private BackgroundTask worker;
    
    /**
     * The filter is built on the left-hand database name, while BaseOperation.run builds its own
     * factory on the right-hand one.
     */
    public BulkJob(BulkJobContext context) throws QueryException {
        MongoServerConnection connection = context.getConnection();
        String dbName = context.getDatabase().getLeft().getDatabaseName();
        CollectionFactory filter = new CollectionFactory(new DatabaseStore(connection, dbName));
        this.context = context.withFilter(filter);
    }
        
    /**
     * Any failure while choosing or starting the operation, including an unsupported action, is
     * logged and returned as an exceptionally completed future instead of being thrown.
     */
    public CompletableFuture submit(int skip, int limit, List ids) {
        CompletableFuture future = new CompletableFuture();
        
        BulkJobContext ctx = context
                .withOffset(skip)
                .withLimit(limit)
                .withIds(ids)
                .withFuture(future);
        
        ActionType action = ctx.getAction();
        boolean upsert = ctx.isUpsert();
        
        try {                        
            BaseOperation operation;

            if (action == ActionType.Delete) {
                operation = new DeleteOperation(ctx);
            }
            else if (action == ActionType.Update) {
                if (upsert) {
                    operation = new UpsertOperation(ctx);
                }
                else {
                    operation = new UpdateOperation(ctx);
                }
            }
            else {
                throw new RuntimeException("Not supported action type: " + action);
            }

            this.worker = new BackgroundTask(operation, BaseOperation.class.getSimpleName());
            this.worker.start();
        }
        catch (Exception e) {
            Logger.error(e);
            future.completeExceptionally(e);
        }

        return future;
    }
    
    /**
     * Unlike submit, this keeps the built offset, limit and ids, and an unsupported action throws
     * straight to the caller rather than through the future.
     */
    public CompletableFuture submitAny() {
        CompletableFuture future = new CompletableFuture();
        
        BulkJobContext ctx = context
                .withFuture(future);
        
        ActionType action = ctx.getAction();
        boolean upsert = ctx.isUpsert();
                        
        BaseOperation operation;

        if (action == ActionType.Delete) {
            operation = new DeleteOperation(ctx);
        }
        else if (action == ActionType.Update) {
            if (upsert) {
                // Upserts started here cap the batched change query at 100, while submit keeps the
                // context's own cap, which the builder sets to -1.
                operation = new UpsertOperation(ctx.withMaxBatch(100));
            }
            else {
                operation = new UpdateOperation(ctx);
            }
        }
        else {
            throw new RuntimeException("Not supported action type: " + action);
        }
        
        this.worker = new BackgroundTask(operation, BaseOperation.class.getSimpleName());
        this.worker.start();
        
        return future;
    }
    
    public boolean isStopped() {
        return !isRunning();
    }
    
    public void cancel() {
        if (worker != null) {
            worker.interrupt();
        }        
    }

    public boolean isRunning() {
        // True only while the last worker is alive and not interrupted, so right after cancel this
        // can read false while a batch is still finishing.
        return (worker != null && worker.isAlive() && worker.isInterrupted() == false);
    }
}
