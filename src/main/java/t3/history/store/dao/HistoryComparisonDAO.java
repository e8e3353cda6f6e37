package t3.history.store.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.function.Supplier;

import t3.history.action.RestoreOptions;

/**
 * The field changes that undo an update, per document: an ordered list of "$set" and "$unset"
 * steps.
 */
public class HistoryComparisonDAO extends HistoryDao {

    public HistoryComparisonDAO(Supplier<Connection> connection) {
        super(connection);
    }

    /**
     * True when the file has history for any collection of the database, whether or not any of it
     * is field changes.
     */
    public boolean hasComparisons(String databaseName) throws SQLException {
        return new HistoryDbDAO(connection).hasDatabase(databaseName);
    }

    /** Stores one step; exactly one of setJson and unsetJson is given. */
    public void insertChange(String tableName, long entryId, String idJson, int seq, String setJson, String unsetJson)
            throws SQLException {
        // The table name is written into the SQL text in double quotes because identifiers can't
        // be bound as parameters. The changes table must already exist: there is no existence
        // check here, so a missing table throws.
        try (PreparedStatement ps = con().prepareStatement("INSERT INTO \"" + tableName + CHANGES
                + "\" (entry_id, doc_id, seq, set_doc, unset_doc) VALUES (?, ?, ?, ?, ?)")) {
            ps.setLong(1, entryId);
            ps.setString(2, idJson);
            // seq orders the steps of one document; the changes index covers (entry_id, doc_id,
            // seq).
            ps.setInt(3, seq);
            ps.setString(4, setJson);
            ps.setString(5, unsetJson);
            ps.executeUpdate();
        }
    }

    public void deleteComparison(String databaseName, RestoreOptions entry) throws SQLException {
        // Deletes nothing and returns without error when the changes table does not exist.
        deleteEntryRows(entry.getTableName() + CHANGES, entry.getEntryId());
    }

    /**
     * Removes the documents and changes whose entry no longer exists, left behind by entries
     * deleted before their data.
     */
    public void purge() throws SQLException {
        for (HistoryKey key : new HistoryKeysDAO(connection).findAll()) {
            String entries = "\"" + key.getTableName() + ENTRIES + "\"";
            for (String data : new String[] { key.getTableName() + RECORDS, key.getTableName() + CHANGES }) {
                // Both tables must exist, because the subquery on a missing entries table would
                // fail the whole statement.
                if (tableExists(data) && tableExists(key.getTableName() + ENTRIES)) {
                    try (Statement s = con().createStatement()) {
                        s.executeUpdate("DELETE FROM \"" + data + "\" WHERE entry_id NOT IN (SELECT entry_id FROM " + entries + ")");
                    }
                }
            }
        }
    }
}
