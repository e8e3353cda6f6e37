package t3.datacompare.model;

import java.util.UUID;

/**
 * One side of a comparison: a collection of a connection.
 */
public class CompareSide {

    private final UUID id;
    private final String databaseName;
    private final String collectionName;
    /** The row's id for this side and the name shown for it; may be null. */
    private final String rowId;
    private final String alias;

    public CompareSide(UUID id, String databaseName, String collectionName) {
        this(id, databaseName, collectionName, null, null);
    }

    public CompareSide(UUID id, String databaseName, String collectionName, String rowId, String alias) {
        this.id = id;
        this.databaseName = databaseName;
        this.collectionName = collectionName;
        this.rowId = rowId;
        this.alias = alias;
    }

    public String getRowId() {
        return rowId;
    }

    /** The name shown for this side: its alias, or database.collection. */
    public String getLabel() {
        return alias != null && !alias.isBlank() ? alias : databaseName + "." + collectionName;
    }

    /** The connection's id. */
    public UUID getId() {
        return id;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public String getCollectionName() {
        return collectionName;
    }

    public CompareSide copy() {
        return new CompareSide(id, databaseName, collectionName, rowId, alias);
    }
}
