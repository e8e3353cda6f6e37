/*
 * For each document recorded in history that still exists in the target collection, collects the
 * differences between the recorded copy and the current one, tagged for delete purging. History
 * records are read in batches of 1000, and their ids are looked up in the target with one $in
 * query per batch. Each match is added to the id set, the stats cache and a de-duplicated change
 * list.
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
import app.bson.convert.DocumentConverter;
import app.bulk.BulkJobContext;
import app.restore.model.DocumentId;
import app.restore.model.DocumentPairCache;
import app.restore.model.IdSet;
import t3.history.query.SourceCursor;
import t3.history.store.model.PurgeInfo;
import t3.restore.source.record.plain.SourceRecord;
import t3.history.query.factory.CollectionFactory;
import app.utils.OperationInterruptedException;

public class DeleteOperation extends BaseOperation {

    public DeleteOperation(BulkJobContext ctx) {
        super(ctx);
    }
    
    @Override
    protected OperationResult execute(CompareRowBase db, CollectionFactory f, String col, RestoreOptions source, MongoCollection collection) throws Exception {
        // A LinkedHashSet drops repeated deltas from different documents while keeping first-seen
        // order for the pending list.
        Set change = new LinkedHashSet<>();
        DocumentDiffer cmp = new DocumentDiffer();
        HistoryCache historyCache = new HistoryCache(db);
        IdSet recordsCache = IdSet.create();
        DocumentPairCache stats = DocumentPairCache.create();
        
        historyCache.setPurger(PurgeInfo.Delete);
        
        int limit = 1000;
        
        try (SourceCursor reader = f.findRecords(col, source)) {
            
            while (reader.hasNext()) {

                // Request interrupting
                if (Thread.currentThread().isInterrupted()) {
                    // The check runs only before each batch, so a cancel takes effect only between
                    // batches.
                    throw new OperationInterruptedException();
                }
                
                // Fetch
                Map<DocumentId, Document> bucketSource = new HashMap<>();
                List<Object> ids = new ArrayList<>();
                                
                for (SourceRecord i : reader.nextBatch(limit)) {
                    Document doc = DocumentConverter.toDocument(i);
                    DocumentId id = DocumentId.fromDocument(doc);
                    // If an id repeats within one batch, the map keeps the last record while ids
                    // lists it twice; the $in query still returns that document once.
                    bucketSource.put(id, doc);
                    ids.add(id.getId());
                }
                
                // Load the current target documents
                Bson filter = new Document("_id", new Document("$in", ids));
                MongoCursor<Document> batch = collection.find(filter).cursor();
                
                while (batch.hasNext()) {
                    Document target = batch.next();
                    // Using remove rather than get pairs each target document with its record
                    // once. Records whose ids are not in the target stay in the map and are
                    // discarded with it.
                    Document source0 = bucketSource.remove(DocumentId.fromDocument(target));
                    
                    DocumentId id = DocumentId.fromDocument(source0);
                    
                    // Update cache
                    recordsCache.add(id);
                    stats.put(id, source0, target);
                    
                    // Calculate log
                    List<Bson> delta = cmp.diff(source0, target);
                    change.addAll(delta);
                }                
            }
        }
        
        // Records and deltas are attached only after the cursor is exhausted and closed.
        historyCache.setRecords(recordsCache);
        historyCache.setPending(new LinkedList(change));
                               
        return new OperationResult(historyCache, stats);
    }    
}
