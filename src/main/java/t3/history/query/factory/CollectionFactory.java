/*
 * Opens the recorded history of one database for reading, and refuses to start when the history
 * file does not exist. Key and entry lookups each run in a short transaction through
 * DatabaseStore.inTransaction. The cursor methods instead open a dedicated connection that the
 * returned cursor owns. The cursor's close releases that connection and the pool through
 * cursorCloser. If opening a cursor fails, closeQuietly does both of these instead.
 */
package t3.history.query.factory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.Optional;

import t3.history.action.RestoreOptions;
import t3.history.query.ChangeCursor;
import t3.history.query.SourceCursor;
import t3.history.query.store.impl.DatabaseStore;
import t3.history.store.dao.HistoryDiffsDAO;
import t3.history.store.dao.HistoryKey;
import t3.history.store.dao.HistoryKeysDAO;
import t3.history.store.model.HistoryEntry;
import t3.restore.source.query.QueryException;

/**
 * Opens readers over the recorded history of a database's collections.
 */
public class CollectionFactory {

    private final DatabaseStore store;

    public CollectionFactory(DatabaseStore store) throws QueryException {
        if (!store.exists()) {
            throw new QueryException("No collection history has been recorded for this connection.");
        }
        this.store = store;
    }

    public DatabaseStore getStore() {
        return store;
    }

    /** The history table of a collection, empty when nothing was recorded for it. */
    public Optional<HistoryKey> findKey(String collection) throws QueryException {
        try {
            // The DAO's supplier always returns this transaction's connection, so the lookup
            // commits or rolls back with it.
            return store.inTransaction(con -> new HistoryKeysDAO(() -> con).find(store.getDatabase(), collection));
        } catch (SQLException e) {
            throw new QueryException("Failed to read the collection history", e);
        }
    }

    /** The recorded entries of a collection, newest first. */
    public List<HistoryEntry> findEntries(String collection) throws QueryException {
        // Key and entries are read in two separate transactions; when there is no key, the second
        // is never opened.
        Optional<HistoryKey> key = findKey(collection);
        if (key.isEmpty()) {
            return List.of();
        }
        try {
            return store.inTransaction(con -> new HistoryDiffsDAO(() -> con).findByTable(key.get().getTableName()));
        } catch (SQLException e) {
            throw new QueryException("Failed to read the collection history", e);
        }
    }

    /**
     * The entry id is always bound as the first parameter. A fetch size of 0 or less keeps the
     * driver default: findChanges passes 0, while findChangesBatched(…, 500) sets a fetch size of
     * 500.
     */
    private PreparedStatement prepare(Connection con, String sql, RestoreOptions entry, int fetchSize) throws SQLException {
        PreparedStatement ps = con.prepareStatement(sql);
        ps.setLong(1, entry.getEntryId());
        if (fetchSize > 0) {
            ps.setFetchSize(fetchSize);
        }
        return ps;
    }

    /** The whole documents kept for an entry of the collection. */
    public SourceCursor findRecords(String collection, RestoreOptions entry) throws QueryException {
        Connection con = null;
        try {
            con = store.openForCursor();
            // Ordering by rowid returns the documents in the order they were inserted. From here
            // on the connection belongs to the cursor.
            return new SourceCursor(con, prepare(con, "SELECT document FROM \"" + entry.getTableName()
                    + "_records\" WHERE entry_id = ? ORDER BY rowid", entry, 0), store.cursorCloser());
        } catch (SQLException e) {
            closeQuietly(con);
            throw new QueryException("Failed to read the documents of history entry " + entry + " of " + collection, e);
        }
    }

    public ChangeCursor findChanges(String collection, RestoreOptions entry) throws QueryException {
        return findChangesBatched(collection, entry, 0);
    }

    /** The undo steps of an entry, read from the file maxBatch rows at a time. */
    public ChangeCursor findChangesBatched(String collection, RestoreOptions entry, int maxBatch) throws QueryException {
        Connection con = null;
        try {
            con = store.openForCursor();
            // Ordering by doc_id, then seq, keeps each document's steps next to each other and in
            // order, which ChangeCursor.readItem needs to group them.
            return new ChangeCursor(con, prepare(con, "SELECT doc_id, set_doc, unset_doc FROM \"" + entry.getTableName()
                    + "_changes\" WHERE entry_id = ? ORDER BY doc_id, seq", entry, maxBatch), store.cursorCloser());
        } catch (SQLException e) {
            closeQuietly(con);
            throw new QueryException("Failed to read the changes of history entry " + entry + " of " + collection, e);
        }
    }

    public ChangeCursor openChangeCursor(String collection, RestoreOptions entry) throws QueryException {
        return findChanges(collection, entry);
    }

    public SourceCursor openRecordCursor(String collection, RestoreOptions entry) throws QueryException {
        return findRecords(collection, entry);
    }

    /**
     * Any close failure is swallowed so the query's SQLException is what gets reported. The closer
     * runs in finally, so the pool is released even when close throws.
     */
    private void closeQuietly(Connection con) {
        if (con != null) {
            try {
                con.close();
            } catch (SQLException ignored) {
                // the query failure is what gets reported
            } finally {
                store.cursorCloser().run();
            }
        }
    }
}
