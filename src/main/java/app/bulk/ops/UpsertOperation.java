/*
 * Builds before-and-after pairs for every change entry from history without reading the target
 * collection, so each entry is included whether or not its document exists there, tagged for
 * update purging. Entries come from a batched change query capped by the context's maxBatch and
 * are consumed 1000 at a time. Each entry yields its own original and updated documents, whose id,
 * pair and field differences feed the stats, the id set and the change log.
 */
package app.bulk.ops;

import com.mongodb.client.MongoCollection;

import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.bson.Document;
import org.bson.conversions.Bson;

import t3.compare.row.CompareRowBase;
import t3.compare.row.diff.DocumentDiffer;
import history.HistoryCache;
import t3.history.action.RestoreOptions;
import app.bson.convert.ChangeSetApplier;
import app.bson.convert.DocumentPair;
import app.bulk.BulkJobContext;
import app.restore.model.DocumentId;
import app.restore.model.DocumentPairCache;
import app.restore.model.IdSet;
import t3.history.query.ChangeCursor;
import t3.history.store.model.PurgeInfo;
import t3.history.query.entry.change.ChangeEntry;
import t3.history.query.factory.CollectionFactory;
import app.utils.OperationInterruptedException;

public class UpsertOperation extends BaseOperation {

    public UpsertOperation(BulkJobContext ctx) {
        super(ctx);
    }
    
    @Override
    protected OperationResult execute(CompareRowBase db, CollectionFactory f, String col, RestoreOptions source, MongoCollection collection) throws Exception {
        Set change = new LinkedHashSet<>();
        DocumentDiffer cmp = new DocumentDiffer();
        HistoryCache historyCache = new HistoryCache(db);
        IdSet recordsCache = IdSet.create();
        DocumentPairCache stats = DocumentPairCache.create();
                
        historyCache.setPurger(PurgeInfo.Update);
        
        int limit = 1000;
        
        // submitAny sets this cap to 100 for upserts; through submit it stays at the builder's -1.
        try (ChangeCursor reader = f.findChangesBatched(col, source, context.getMaxBatch())) {
           
            while (reader.hasNext()) {
                
                // Request interrupting
                if (Thread.currentThread().isInterrupted()) {
                    throw new OperationInterruptedException();
                }
                                
                for (ChangeEntry i : reader.nextBatch(limit)) {
                    
                    // Both documents come from the entry alone, unlike UpdateOperation, which
                    // applies the entry to the stored document.
                    DocumentPair pair = ChangeSetApplier.buildPair(i);
                    
                    Document updated = pair.updated;
                    Document current = pair.original;

                    // Stats and the delta below both take the original first and the updated copy
                    // second.
                    DocumentId id = i.getDocumentId();
                        
                    // Update cache
                    
                    stats.put(id, current, updated);
                    
                    recordsCache.add(id);
                    
                    // Calculate log
                    List<Bson> delta = cmp.diff(current, updated);
                    change.addAll(delta);
                }                
            }
            
            // Results are attached while the cursor is still open; the cursor closes when this
            // return leaves the try block.
            historyCache.setRecords(recordsCache);
            historyCache.setPending(new LinkedList(change));
            
            return new OperationResult(historyCache, stats);
        }
    }    
}
