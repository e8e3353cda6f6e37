/*
 * Both names are checked in the compact constructor, so a null one throws NullPointerException at
 * construction; the getters mirror the record accessors.
 */
package t3.mcp.mongo;

import java.util.Objects;

/**
 * A collection named by its database and collection name.
 */
public record CollectionRef(String database, String collection) {

    public CollectionRef {
        Objects.requireNonNull(database, "database must not be null");
        Objects.requireNonNull(collection, "collection must not be null");
    }

    public String getDatabase() {
        return database;
    }

    public String getCollection() {
        return collection;
    }
}
