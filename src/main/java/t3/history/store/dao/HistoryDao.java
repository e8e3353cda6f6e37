package t3.history.store.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.function.Supplier;

/**
 * Base of the history DAOs: each works on the JDBC connection its supplier gives and leaves
 * closing and committing to the caller. The tables of a collection are named after its
 * {@link HistoryKey}: {@code <table>_entries}, {@code <table>_records} (whole documents as they
 * were) and {@code <table>_changes} (the field changes that undo an update).
 */
abstract class HistoryDao {

    /**
     * Suffixes added to a key's table name, e.g. "h0123456789abcdef" gives
     * "h0123456789abcdef_entries".
     */
    static final String ENTRIES = "_entries";
    static final String RECORDS = "_records";
    static final String CHANGES = "_changes";

    protected final Supplier<Connection> connection;

    HistoryDao(Supplier<Connection> connection) {
        this.connection = connection;
    }

    /**
     * The supplier is asked on every call, so each statement runs on whatever connection it
     * returns at that moment.
     */
    protected Connection con() {
        return connection.get();
    }

    protected boolean tableExists(String table) throws SQLException {
        // The table name is compared with "=", so the match is exact and case-sensitive.
        try (PreparedStatement ps = con().prepareStatement("SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = ?")) {
            ps.setString(1, table);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    /** Deletes the rows of one entry from a table, when that table exists. */
    protected int deleteEntryRows(String table, long entryId) throws SQLException {
        // A missing table counts as zero rows deleted instead of an SQL error, so a delete after
        // the tables were dropped is harmless.
        if (!tableExists(table)) {
            return 0;
        }
        try (PreparedStatement ps = con().prepareStatement("DELETE FROM \"" + table + "\" WHERE entry_id = ?")) {
            ps.setLong(1, entryId);
            return ps.executeUpdate();
        }
    }
}
