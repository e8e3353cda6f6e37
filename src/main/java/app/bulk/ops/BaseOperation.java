/*
 * Runs one bulk operation against the right-hand collection of the context's database pair and
 * reports the outcome through the context's future. run resolves the connection, database,
 * collection and a history factory, then delegates the work to execute. On success it completes
 * the future with a context holding the returned stats and change log; any exception fails the
 * future instead.
 */
package app.bulk.ops;

import com.mongodb.MongoInterruptedException;
import com.mongodb.client.MongoCollection;

import org.pmw.tinylog.Logger;

import t3.compare.row.CompareRowBase;
import history.HistoryCache;
import t3.history.action.RestoreOptions;
import app.bulk.BulkJobContext;
import app.restore.model.DocumentPairCache;
import t3.history.query.factory.CollectionFactory;
import t3.history.query.store.impl.DatabaseStore;
import app.utils.OperationInterruptedException;
import app.utils.connman.MongoServerConnection;

public abstract class BaseOperation implements Runnable {
    protected final BulkJobContext context;
    
    public BaseOperation(BulkJobContext ctx) {
        this.context = ctx;
    }
        
    @Override
    public final void run() {
        try {
            MongoServerConnection connection = context.getConnection();
            RestoreOptions source = context.getTarget();
            CompareRowBase database = context.getDatabase();
            String db = database.getRight().getDatabaseName();
            String col = database.getRight().getCollectionName();
            MongoCollection collection = connection.
                    getMongoDatabase(db).
                    getCollection(col);
            CollectionFactory f = new CollectionFactory(new DatabaseStore(connection, db));
            
            OperationResult result = execute(database, f, col, source, collection);
            
            HistoryCache changeLog = result.changeLog; 
            DocumentPairCache stats = result.stats; 
                                    
            // withStats must come first so that the context completeWithChangeLog passes to the
            // future carries both outputs.
            context.
                    withStats(stats).
                    completeWithChangeLog(changeLog);
        }
        catch (InterruptedException|MongoInterruptedException e) {
            Logger.error(e);
            // Interruptions are reported as OperationInterruptedException, and the thread's
            // interrupt flag is set again so its owner can still see the cancellation.
            context.fail(new OperationInterruptedException());
            Thread.currentThread().interrupt();
        }
        catch (Exception e) {
            Logger.error(e);
            context.fail(e);
            Thread.currentThread().interrupt();
        }
    }
    
    abstract OperationResult execute(CompareRowBase db, CollectionFactory f, String col, RestoreOptions source, MongoCollection collection) throws Exception;

}
