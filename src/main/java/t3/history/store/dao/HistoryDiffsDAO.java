/*
 * Reads and writes the entries table of a collection, where each row describes one recorded write.
 * Reads on a table that was never created return an empty result instead of failing. insert
 * returns the generated entry_id. document_count starts at the table default of 0 and is filled in
 * later by setDocumentCount. Committing and closing are left to the caller.
 */
package t3.history.store.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import t3.history.action.ActionType;
import t3.history.action.RestoreOptions;
import t3.history.store.model.HistoryEntry;

/**
 * The entries of a collection's history: one row per recorded write.
 */
public class HistoryDiffsDAO extends HistoryDao {

    public HistoryDiffsDAO(Supplier<Connection> connection) {
        super(connection);
    }

    public boolean hasTable(String tableName) throws SQLException {
        return tableExists(tableName + ENTRIES);
    }

    /** The entries of a table, newest first. */
    public List<HistoryEntry> findByTable(String tableName) throws SQLException {
        List<HistoryEntry> entries = new ArrayList<>();
        if (!hasTable(tableName)) {
            return entries;
        }
        try (Statement s = con().createStatement();
                ResultSet rs = s.executeQuery("SELECT entry_id, created_at, action, query, description, document_count FROM \""
                        + tableName + ENTRIES + "\" ORDER BY entry_id DESC")) {
            while (rs.next()) {
                entries.add(read(tableName, rs));
            }
        }
        return entries;
    }

    public Optional<HistoryEntry> findById(String tableName, long entryId) throws SQLException {
        if (!hasTable(tableName)) {
            return Optional.empty();
        }
        try (PreparedStatement ps = con().prepareStatement("SELECT entry_id, created_at, action, query, description, document_count FROM \""
                + tableName + ENTRIES + "\" WHERE entry_id = ?")) {
            ps.setLong(1, entryId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? Optional.of(read(tableName, rs)) : Optional.empty();
            }
        }
    }

    private static HistoryEntry read(String tableName, ResultSet rs) throws SQLException {
        // Column positions follow the order of the SELECT lists in findByTable and findById.
        // created_at is parsed from the LocalDateTime.toString form that insert writes. An action
        // name unknown to ActionType makes valueOf throw IllegalArgumentException.
        return new HistoryEntry(tableName, rs.getLong(1), LocalDateTime.parse(rs.getString(2)),
                ActionType.valueOf(rs.getString(3)), rs.getString(4), rs.getString(5), rs.getInt(6));
    }

    /** Adds an entry and returns its id. */
    public long insert(String tableName, LocalDateTime createdAt, ActionType action, String query, String description)
            throws SQLException {
        // document_count is left out of the insert, so it takes its default of 0.
        try (PreparedStatement ps = con().prepareStatement("INSERT INTO \"" + tableName + ENTRIES
                + "\" (created_at, action, query, description) VALUES (?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, createdAt.toString());
            ps.setString(2, action.name());
            ps.setString(3, query);
            ps.setString(4, description);
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                // The single generated key is the AUTOINCREMENT entry_id of the new row.
                keys.next();
                return keys.getLong(1);
            }
        }
    }

    public void setDocumentCount(String tableName, long entryId, int count) throws SQLException {
        // An entryId with no row updates nothing, and no error is raised.
        try (PreparedStatement ps = con().prepareStatement("UPDATE \"" + tableName + ENTRIES + "\" SET document_count = ? WHERE entry_id = ?")) {
            ps.setInt(1, count);
            ps.setLong(2, entryId);
            ps.executeUpdate();
        }
    }

    /** Deletes the entry row itself. */
    public void deleteDiffs(String tableName, RestoreOptions entry) throws SQLException {
        // This returns without error when the entries table does not exist, because
        // deleteEntryRows returns 0 in that case.
        deleteEntryRows(tableName + ENTRIES, entry.getEntryId());
    }
}
