package t3.model;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.utils.connman.SqlConnectionManager;
import t3.veltavio.model.SqlConnection;

/**
 * A SQL migration: tables of a SQL database into collections of a MongoDB database, or
 * collections into tables.
 */
public class MigrationSpec {

    private UUID sqlConnectionId;
    private UUID mongoConnectionId;
    private String mongoDatabase;
    /** The tables (from SQL) or collections (to SQL) to migrate. */
    private List<String> names = new ArrayList<>();

    public MigrationSpec(UUID sqlConnectionId, UUID mongoConnectionId, String mongoDatabase, List<String> names) {
        this.sqlConnectionId = sqlConnectionId;
        this.mongoConnectionId = mongoConnectionId;
        this.mongoDatabase = mongoDatabase;
        // Copies the list, so the caller's later changes do not reach the spec; a null list fails
        // here.
        this.names = new ArrayList<>(names);
    }

    public UUID getSqlConnectionId() {
        return sqlConnectionId;
    }

    public UUID getMongoConnectionId() {
        return mongoConnectionId;
    }

    public String getMongoDatabase() {
        return mongoDatabase;
    }

    public List<String> getNames() {
        // The spec's own list: changes to it change the migration.
        return names;
    }

    public SqlConnection getSqlConnection() {
        // Looked up by id on each call; the cast expects the manager to hold an SqlConnection
        // under this id.
        return (SqlConnection) SqlConnectionManager.getInstance().findById(sqlConnectionId);
    }

    /** The SQL side as the source of a migration from SQL. */
    public SqlConnection getSourceConnection() {
        // The spec holds no direction; which side is source or target follows from the item type
        // that holds it.
        return getSqlConnection();
    }

    /** The SQL side as the target of a migration to SQL. */
    public SqlConnection getTargetConnection() {
        // The same connection as getSourceConnection.
        return getSqlConnection();
    }
}
