/*
 * Computes how each document in the target collection would change if its recorded history changes
 * were applied, tagged for update purging. Change entries are read in batches of 1000 and keyed by
 * document id. The matching current documents are loaded with one $in query per batch, and the
 * entry is applied to each one to get the updated copy. The id, the updated/current pair and the
 * de-duplicated field differences are then collected for the change log.
 */
package app.bulk.ops;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.Document;
import org.bson.conversions.Bson;

import t3.compare.row.CompareRowBase;
import t3.compare.row.diff.DocumentDiffer;
import history.HistoryCache;
import t3.history.action.RestoreOptions;
import app.bson.convert.ChangeSetApplier;
import app.bulk.BulkJobContext;
import app.restore.model.DocumentId;
import app.restore.model.DocumentPairCache;
import app.restore.model.IdSet;
import t3.history.query.ChangeCursor;
import t3.history.store.model.PurgeInfo;
import t3.history.query.entry.change.ChangeEntry;
import t3.history.query.factory.CollectionFactory;
import app.utils.OperationInterruptedException;

public class UpdateOperation extends BaseOperation {

    public UpdateOperation(BulkJobContext ctx) {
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
        
        try (ChangeCursor reader = f.findChanges(col, source)) {
           
            while (reader.hasNext()) {
                
                // Request interrupting
                if (Thread.currentThread().isInterrupted()) {
                    // The check runs only between batches, so a cancel lets the current batch
                    // finish.
                    throw new OperationInterruptedException();
                }
                
                // Fetch
                List<Object> ids = new ArrayList<>();
                Map<DocumentId, ChangeEntry> bucketChange = new HashMap<>();
                
                for (ChangeEntry i : reader.nextBatch(limit)) {
                    DocumentId id = i.getDocumentId();
                    // If one batch holds two entries for the same id, the later one replaces the
                    // earlier one, and only the later one is applied.
                    bucketChange.put(id, i);
                    ids.add(id.getId());
                }
                                
                // Load the current target documents
                Bson filter = new Document("_id", new Document("$in", ids));
                // Ids with no current document return nothing here, so their change entries are
                // skipped.
                MongoCursor<Document> batch = collection.find(filter).cursor();
                
                while (batch.hasNext()) {
                    Document current = batch.next();
                    
                    ChangeEntry currentChange = bucketChange.get(DocumentId.fromDocument(current));
                    // The change is applied to the document stored now, so the result depends on
                    // the target's present state rather than on a recorded copy.
                    Document updated = ChangeSetApplier.applyChanges(currentChange, current);
                        
                    // Update cache
                    recordsCache.add(DocumentId.fromDocument(current));
                    stats.put(DocumentId.fromDocument(current), updated, current);
                    
                    // Calculate log
                    List<Bson> delta = cmp.diff(updated, current);    
                    // The delta runs from the updated copy to the current one, and the set keeps
                    // first-seen order while dropping repeats.
                    change.addAll(delta);
                }                
            }
        }
        
        historyCache.setRecords(recordsCache);
        historyCache.setPending(new LinkedList(change));
        
        return new OperationResult(historyCache, stats);
    }    
}
