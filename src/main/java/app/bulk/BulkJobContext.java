/*
 * Immutable bundle of job settings and output slots, passed from BulkJob to an operation and
 * handed back through the future. Every with method returns a full copy that changes one field and
 * shares the rest by reference, including the stats, change log, results list and future. As a
 * result, all copies made for one submission complete the same future. Operations finish by
 * calling completeWithChangeLog, completeWithResults or fail on their copy.
 */
package app.bulk;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import t3.compare.row.CompareRowBase;
import history.HistoryCache;
import history.NullHistoryCache;
import t3.history.action.ActionType;
import t3.history.action.RestoreOptions;
import app.restore.model.DocumentPairCache;
import t3.history.query.factory.CollectionFactory;
import app.utils.connman.MongoServerConnection;

public class BulkJobContext {
    private final List results;
    private final DocumentPairCache stats;
    private final HistoryCache changeLog;
    /**
     * The value set by the package constructor is already complete, so completing it again has no
     * effect until withFuture supplies a fresh one.
     */
    private final CompletableFuture future;
    
    private final MongoServerConnection connection;
    private final RestoreOptions target;
    private final CollectionFactory filter;
    private final CompareRowBase database;
    private final List ids;
    private final ActionType action;    
    private final int offset;
    private final int limit;
    /**
     * Cap passed to the batched change query in UpsertOperation; the builder sets -1 and submitAny
     * sets 100 for upserts.
     */
    private final int maxBatch;
    private final boolean upsert;

    /**
     * Used by the builder. It fills the output slots with a fresh stats cache, a NullHistoryCache
     * change log, an already completed future and an empty results list.
     */
    BulkJobContext(
            MongoServerConnection connection, RestoreOptions target, CollectionFactory filter, 
            CompareRowBase database, List ids, ActionType action, int offset, int limit, int maxBatch, boolean upsert) {
        
        this.connection = connection;
        this.target = target;
        this.filter = filter;
        this.database = database;
        this.ids = ids;
        this.action = action;        
        this.offset = offset;
        this.limit = limit;
        this.maxBatch = maxBatch;
        this.upsert = upsert;
        this.stats = DocumentPairCache.create();
        this.changeLog = new NullHistoryCache();
        this.future = CompletableFuture.completedFuture(null);
        this.results = new ArrayList();
    }
    
    /**
     * Copy constructor behind every with method; it takes all fourteen fields verbatim.
     */
    private BulkJobContext(
            MongoServerConnection connection, RestoreOptions target, CollectionFactory filter, 
            CompareRowBase database, List ids, ActionType action, 
            int offset, int limit, int maxBatch, boolean upsert, 
            DocumentPairCache stats, HistoryCache changeLog, CompletableFuture future, List results) {
        
        this.connection = connection;
        this.target = target;
        this.filter = filter;
        this.database = database;
        this.ids = ids;
        this.action = action;        
        this.offset = offset;
        this.limit = limit;
        this.maxBatch = maxBatch;
        this.upsert = upsert;
        this.stats = stats;
        this.changeLog = changeLog;
        this.future = future;
        this.results = results;
    }
    
    public boolean isUpsert() {
        return upsert;
    }
    
    public ActionType getAction() {
        return action;
    }

    public MongoServerConnection getConnection() {
        return connection;
    }

    public RestoreOptions getTarget() {
        return target;
    }

    public CollectionFactory getFilter() {
        return filter;
    }

    public CompareRowBase getDatabase() {
        return database;
    }
    
    public List getIds() {
        return ids;
    }

    public int getOffset() {
        return offset;
    }

    public int getLimit() {
        return limit;
    }

    public int getMaxBatch() {
        return maxBatch;
    }

    public DocumentPairCache getStats() {
        return stats;
    }
    
    public List getResults() {
        return results;
    }

    /**
     * Completes the shared future with a copy that carries res, so the caller gets the result list
     * together with every other field of this context. If the future is already done, complete
     * leaves it unchanged.
     */
    public void completeWithResults(List res) {
        BulkJobContext newContext = withResults(res);
        newContext.future.complete(newContext);
    }

    /**
     * Works like completeWithResults but carries the change log. BaseOperation calls it after
     * withStats, so the completed value holds both outputs.
     */
    public void completeWithChangeLog(HistoryCache changeLog) {
        BulkJobContext newContext = withChangeLog(changeLog);
        newContext.future.complete(newContext);
    }

    /**
     * Completing a future works only once, so after the first outcome both this call and the
     * complete methods have no effect.
     */
    public void fail(Exception e) {
        this.future.completeExceptionally(e);
    }

    public HistoryCache getChangeLog() {
        return changeLog;
    }
    
    /**
     * Each with method below rebuilds the whole context, so a new field has to be threaded through
     * every one of them and through both constructors.
     */
    public BulkJobContext withFilter(CollectionFactory filter) {
        return new BulkJobContext(
                connection, target, filter, 
                database, ids, action, offset, limit, maxBatch, upsert, 
                stats, changeLog, future, results);
    }

    public BulkJobContext withOffset(int offset) {
        return new BulkJobContext(
                connection, target, filter, 
                database, ids, action, offset, limit, maxBatch, upsert, 
                stats, changeLog, future, results);
    }

    public BulkJobContext withLimit(int limit) {
        return new BulkJobContext(
                connection, target, filter, 
                database, ids, action, offset, limit, maxBatch, upsert, 
                stats, changeLog, future, results);
    }
        
    public BulkJobContext withMaxBatch(int maxBatch) {
        return new BulkJobContext(
                connection, target, filter, 
                database, ids, action, offset, limit, maxBatch, upsert, 
                stats, changeLog, future, results);
    }
    
    public BulkJobContext withStats(DocumentPairCache stats) {
        return new BulkJobContext(
                connection, target, filter, 
                database, ids, action, offset, limit, maxBatch, upsert, 
                stats, changeLog, future, results);
    }

    public BulkJobContext withChangeLog(HistoryCache changeLog) {
        return new BulkJobContext(
                connection, target, filter, 
                database, ids, action, offset, limit, maxBatch, upsert, 
                stats, changeLog, future, results);
    }
        
    public BulkJobContext withFuture(CompletableFuture future) {
        return new BulkJobContext(
                connection, target, filter, 
                database, ids, action, offset, limit, maxBatch, upsert, 
                stats, changeLog, future, results);
    }
    
    /**
     * Replaces the list reference rather than adding to the existing list, so earlier copies keep
     * the old one.
     */
    public BulkJobContext withResults(List results) {
        return new BulkJobContext(
                connection, target, filter, 
                database, ids, action, offset, limit, maxBatch, upsert, 
                stats, changeLog, future, results);
    }

    public BulkJobContext withIds(List ids) {
        return new BulkJobContext(
                connection, target, filter, 
                database, ids, action, offset, limit, maxBatch, upsert, 
                stats, changeLog, future, results);
    }
}
