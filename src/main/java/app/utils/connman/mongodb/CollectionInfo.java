/*
 * Mutable holder for a collection's name, type, options document and UUID.
 */
package app.utils.connman.mongodb;

import java.util.UUID;

import org.bson.BsonDocument;

public class CollectionInfo {
    public String name;
    public CollectionType type;
    public BsonDocument options;
    public UUID uuid;
}
