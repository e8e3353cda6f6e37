package t3.history.store.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.function.Supplier;

import t3.history.action.RestoreOptions;

/**
 * The whole documents an entry kept: the documents a delete removed, or the documents an update
 * changed as they were before it.
 */
public class HistoryDbDAO extends HistoryDao {

    public HistoryDbDAO(Supplier<Connection> connection) {
        super(connection);
    }

    /** Whether the file has history for any collection of the database. */
    public boolean hasDatabase(String databaseName) throws SQLException {
        // A file where no collection has history yet has no key table. Checking first turns that
        // case into false instead of a "no such table" error.
        if (!tableExists("history_keys")) {
            return false;
        }
        try (PreparedStatement ps = con().prepareStatement("SELECT 1 FROM history_keys WHERE database_name = ?")) {
            ps.setString(1, databaseName);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    /** Stores one document of an entry; idJson and documentJson are extended JSON. */
    public void insertRecord(String tableName, long entryId, String idJson, String documentJson) throws SQLException {
        // The records table must already exist: with no existence check here, a missing table
        // throws SQLException.
        try (PreparedStatement ps = con().prepareStatement("INSERT INTO \"" + tableName + RECORDS
                + "\" (entry_id, doc_id, document) VALUES (?, ?, ?)")) {
            ps.setLong(1, entryId);
            ps.setString(2, idJson);
            ps.setString(3, documentJson);
            ps.executeUpdate();
        }
    }

    /** Deletes the documents kept for an entry of the database. */
    public void deleteResults(String databaseName, RestoreOptions entry) throws SQLException {
        // Returns without error, deleting nothing, when the records table does not exist.
        deleteEntryRows(entry.getTableName() + RECORDS, entry.getEntryId());
    }
}
