/*
 * Keeps the collection history of updates and deletes in a store held in the target database.
 * Before a write, begin runs in the background when recording is on. It finds the documents the
 * write's query picks, stores an entry with a copy of each, and returns a HistoryItem naming the
 * entry and the kept _ids. After the write, the matching finish either stores the deleted count
 * or, for an update, diffs each kept copy against its current version. Failures in recording are
 * logged, not thrown.
 */
package t3.history.model;

import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.pmw.tinylog.Logger;

import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.result.DeleteResult;
import com.mongodb.client.result.UpdateResult;

import t3.compare.row.diff.DocumentDiffer;
import t3.history.action.ActionType;
import t3.history.action.RestoreOptions;
import t3.history.async.AsyncTasks;
import t3.history.query.store.impl.DatabaseStore;
import t3.history.store.dao.HistoryComparisonDAO;
import t3.history.store.dao.HistoryDbDAO;
import t3.history.store.dao.HistoryDiffsDAO;
import t3.history.store.dao.HistoryKey;
import t3.history.store.dao.HistoryKeysDAO;
import t3.restore.source.record.RecordEncoder;
import t3.utils.settings.AiSettingsChecker;

/**
 * Records updates and deletes in the collection history. {@link #begin} runs before the write and
 * keeps the documents it will touch as they are; {@link #finish} runs after it and stores, for an
 * update, the field changes that undo it.
 */
public final class HistoryRecorder {

    private HistoryRecorder() {
    }

    /** Whether writes of this kind are recorded, by the collection history settings. */
    public static boolean isRecorded(HistoryOperation operation) {
        // Both the master switch and the per-operation switch must be on; Delete checks the
        // deletion setting, and any other operation checks the update setting.
        AiSettingsChecker settings = AiSettingsChecker.getInstance();
        if (!settings.isCollectionHistoryEnabled()) {
            return false;
        }
        return operation == HistoryOperation.Delete ? settings.isRecordDeletion() : settings.isRecordUpdate();
    }

    /**
     * Keeps the documents the write will touch. Empty when the write is not recorded (settings,
     * read-only view) or keeping them failed; the write itself goes on either way.
     */
    public static CompletableFuture<Optional<HistoryItem>> begin(HistoryRecord record, Optional<HistoryEntry> entry) {
        // Read-only records and disabled settings complete at once with an empty result, without
        // touching the database.
        if (record.readOnly || !isRecorded(record.operation)) {
            return CompletableFuture.completedFuture(Optional.empty());
        }
        return AsyncTasks.supply(() -> {
            try {
                // The optional entry contributes only its describe() line; without an entry the
                // description is null. Any exception is logged and turned into an empty Optional.
                return Optional.of(keep(record, entry.map(HistoryEntry::describe).orElse(null)));
            } catch (Exception e) {
                Logger.error(e, "Failed to record collection history");
                return Optional.empty();
            }
        });
    }

    private static HistoryItem keep(HistoryRecord record, String description) throws SQLException {
        MongoCollection<Document> collection = record.connection.getDatabase(record.database).getCollection(record.collection);
        FindIterable<Document> found = collection.find(record.query);
        // Without multi, only the first match is kept.
        if (!record.multi) {
            found = found.limit(1);
        }
        List<Document> documents = found.into(new ArrayList<>());
        DatabaseStore store = new DatabaseStore(record.connection, record.database);
        ActionType action = record.operation == HistoryOperation.Delete ? ActionType.Delete : ActionType.Update;
        // The key lookup, the entry row, one record per document and the count all go through one
        // inTransaction call; the count is written after the records, e.g. 3 documents found gives
        // a count of 3.
        RestoreOptions stored = store.inTransaction(con -> {
            HistoryKey key = new HistoryKeysDAO(() -> con).findOrCreate(record.database, record.collection);
            long id = new HistoryDiffsDAO(() -> con).insert(key.getTableName(), LocalDateTime.now(), action,
                    record.query.toJson(), description);
            HistoryDbDAO records = new HistoryDbDAO(() -> con);
            for (Document document : documents) {
                // The _id and the whole document are stored as JSON; finish reads these copies
                // back as the state before the update.
                records.insertRecord(key.getTableName(), id, RecordEncoder.idToJson(document.get("_id")), RecordEncoder.toJson(document));
            }
            new HistoryDiffsDAO(() -> con).setDocumentCount(key.getTableName(), id, documents.size());
            return new RestoreOptions(key.getTableName(), id);
        });
        List<Object> ids = new ArrayList<>();
        // The _ids are kept in the order found; finish fetches the updated documents with them
        // through an $in query.
        documents.forEach(d -> ids.add(d.get("_id")));
        return new HistoryItem(store, stored, ids);
    }

    /**
     * Completes the entry after a successful update: stores, per kept document, the steps that
     * change it back.
     */
    public static void finish(HistoryRecord record, HistoryItem item, UpdateResult result) {
        try {
            MongoCollection<Document> collection = record.connection.getDatabase(record.database).getCollection(record.collection);
            // Keyed by _id, so each current document can be matched with its kept copy.
            Map<Object, Document> before = new java.util.LinkedHashMap<>();
            readKept(item, before);
            List<Document> after = collection.find(new Document("_id", new Document("$in", item.getIds()))).into(new ArrayList<>());
            item.getStore().inTransaction(con -> {
                HistoryComparisonDAO changes = new HistoryComparisonDAO(() -> con);
                int changed = 0;
                for (Document now : after) {
                    Document was = before.get(now.get("_id"));
                    // A current document with no kept copy is skipped; a kept _id that finds no
                    // current document gives no rows either.
                    if (was == null) {
                        continue;
                    }
                    List<Bson> steps = new DocumentDiffer().diff(was, now);
                    // seq numbers one document's steps from 0 in diff order and restarts for each
                    // document. A step with $set fills the set column; any other step is read as
                    // $unset.
                    int seq = 0;
                    String idJson = RecordEncoder.idToJson(now.get("_id"));
                    for (Bson step : steps) {
                        Document d = (Document) step;
                        if (d.containsKey("$set")) {
                            changes.insertChange(item.getEntry().getTableName(), item.getEntry().getEntryId(), idJson, seq++,
                                    RecordEncoder.toJson(d.get("$set", Document.class)), null);
                        } else {
                            changes.insertChange(item.getEntry().getTableName(), item.getEntry().getEntryId(), idJson, seq++,
                                    null, RecordEncoder.toJson(d.get("$unset", Document.class)));
                        }
                    }
                    // Only documents with at least one step count as changed: 3 kept and 2
                    // differing gives 2, which overwrites the count begin wrote.
                    if (!steps.isEmpty()) {
                        changed++;
                    }
                }
                new HistoryDiffsDAO(() -> con).setDocumentCount(item.getEntry().getTableName(), item.getEntry().getEntryId(), changed);
                return null;
            });
        } catch (Exception e) {
            Logger.error(e, "Failed to complete the collection history entry");
        }
    }

    /** Completes the entry after a successful delete: the kept documents are the deleted ones. */
    public static void finish(HistoryRecord record, HistoryItem item, DeleteResult result) {
        try {
            item.getStore().inTransaction(con -> {
                new HistoryDiffsDAO(() -> con).setDocumentCount(item.getEntry().getTableName(), item.getEntry().getEntryId(),
                        (int) result.getDeletedCount());
                return null;
            });
        } catch (SQLException e) {
            Logger.error(e, "Failed to complete the collection history entry");
        }
    }

    private static void readKept(HistoryItem item, Map<Object, Document> into) throws Exception {
        // Reads the entry's stored records in batches of up to 1000 and closes the cursor
        // afterwards; a later record with the same _id replaces an earlier one in the map.
        try (var cursor = new t3.history.query.factory.CollectionFactory(item.getStore()).findRecords("", item.getEntry())) {
            while (cursor.hasNext()) {
                for (var record : cursor.nextBatch(1000)) {
                    into.put(record.getContent().get("_id"), record.getContent());
                }
            }
        }
    }
}
