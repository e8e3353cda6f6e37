package t3.datacompare.model;

import java.util.UUID;

/**
 * One side of a comparison: a collection of a connection.
 */
public class CompareSide {

    private final UUID id;
    private final String databaseName;
    private final String collectionName;

    public CompareSide(UUID id, String databaseName, String collectionName) {
        this.id = id;
        this.databaseName = databaseName;
        this.collectionName = collectionName;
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
        return new CompareSide(id, databaseName, collectionName);
    }
}
