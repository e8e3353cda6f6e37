/*
 * history_keys maps each database and collection pair to a random table-name prefix. findOrCreate
 * builds the three history tables and their indexes for a pair on first use, and then records the
 * key. removeDatabase drops them again. Lookups treat a missing history_keys table as having no
 * keys. Every statement runs on the caller's connection, and committing is left to the caller.
 */
package t3.history.store.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

/**
 * The list of collections that have history in a file, and the creation of their tables.
 */
public class HistoryKeysDAO extends HistoryDao {

    public HistoryKeysDAO(Supplier<Connection> connection) {
        super(connection);
    }

    private void ensureKeysTable() throws SQLException {
        try (Statement s = con().createStatement()) {
            // UNIQUE (database_name, collection_name) makes a second key row for the same
            // collection fail to insert.
            s.execute("CREATE TABLE IF NOT EXISTS history_keys (table_name TEXT PRIMARY KEY, "
                    + "database_name TEXT NOT NULL, collection_name TEXT NOT NULL, UNIQUE (database_name, collection_name))");
        }
    }

    public HashSet<HistoryKey> findAll() throws SQLException {
        HashSet<HistoryKey> keys = new HashSet<>();
        // A file with no history_keys table yields an empty set. Keys are deduplicated by table
        // name, following HistoryKey.equals.
        if (!tableExists("history_keys")) {
            return keys;
        }
        try (Statement s = con().createStatement();
                ResultSet rs = s.executeQuery("SELECT database_name, collection_name, table_name FROM history_keys")) {
            while (rs.next()) {
                keys.add(new HistoryKey(rs.getString(1), rs.getString(2), rs.getString(3)));
            }
        }
        return keys;
    }

    public Optional<HistoryKey> find(String databaseName, String collectionName) throws SQLException {
        if (!tableExists("history_keys")) {
            return Optional.empty();
        }
        try (PreparedStatement ps = con().prepareStatement(
                "SELECT table_name FROM history_keys WHERE database_name = ? AND collection_name = ?")) {
            ps.setString(1, databaseName);
            ps.setString(2, collectionName);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? Optional.of(new HistoryKey(databaseName, collectionName, rs.getString(1))) : Optional.empty();
            }
        }
    }

    /** The key of a collection, creating it and the collection's history tables on first use. */
    public HistoryKey findOrCreate(String databaseName, String collectionName) throws SQLException {
        Optional<HistoryKey> existing = find(databaseName, collectionName);
        if (existing.isPresent()) {
            return existing.get();
        }
        ensureKeysTable();
        // The prefix is "h" followed by the first 16 hex digits of a random UUID with its hyphens
        // removed, 17 characters in all. The leading letter means the name never starts with a
        // digit.
        String table = "h" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        try (Statement s = con().createStatement()) {
            // With AUTOINCREMENT, SQLite never reuses an entry_id, even after the highest entry
            // has been deleted.
            s.execute("CREATE TABLE \"" + table + ENTRIES + "\" (entry_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "created_at TEXT NOT NULL, action TEXT NOT NULL, query TEXT, description TEXT, "
                    + "document_count INTEGER NOT NULL DEFAULT 0)");
            s.execute("CREATE TABLE \"" + table + RECORDS + "\" (entry_id INTEGER NOT NULL, doc_id TEXT NOT NULL, document TEXT NOT NULL)");
            // This index serves the entry_id = ? filter used when reading and deleting one entry's
            // documents.
            s.execute("CREATE INDEX \"" + table + RECORDS + "_entry\" ON \"" + table + RECORDS + "\" (entry_id)");
            // set_doc and unset_doc are both nullable because each step fills only one of them.
            s.execute("CREATE TABLE \"" + table + CHANGES + "\" (entry_id INTEGER NOT NULL, doc_id TEXT NOT NULL, "
                    + "seq INTEGER NOT NULL, set_doc TEXT, unset_doc TEXT)");
            // The index columns match ChangeCursor's query, which filters by entry_id and orders
            // by doc_id and seq.
            s.execute("CREATE INDEX \"" + table + CHANGES + "_entry\" ON \"" + table + CHANGES + "\" (entry_id, doc_id, seq)");
        }
        // The key row is written only after all three tables have been created.
        try (PreparedStatement ps = con().prepareStatement(
                "INSERT INTO history_keys (table_name, database_name, collection_name) VALUES (?, ?, ?)")) {
            ps.setString(1, table);
            ps.setString(2, databaseName);
            ps.setString(3, collectionName);
            ps.executeUpdate();
        }
        return new HistoryKey(databaseName, collectionName, table);
    }

    /** Drops every history table of a database's collections and forgets them. */
    public void removeDatabase(String databaseName) throws SQLException {
        // Every key is loaded and then filtered by database in Java. IF EXISTS lets the drops go
        // through even when a table is already gone.
        for (HistoryKey key : findAll()) {
            if (!key.getDatabaseName().equals(databaseName)) {
                continue;
            }
            try (Statement s = con().createStatement()) {
                s.execute("DROP TABLE IF EXISTS \"" + key.getTableName() + ENTRIES + "\"");
                s.execute("DROP TABLE IF EXISTS \"" + key.getTableName() + RECORDS + "\"");
                s.execute("DROP TABLE IF EXISTS \"" + key.getTableName() + CHANGES + "\"");
            }
            try (PreparedStatement ps = con().prepareStatement("DELETE FROM history_keys WHERE table_name = ?")) {
                ps.setString(1, key.getTableName());
                ps.executeUpdate();
            }
        }
    }
}
