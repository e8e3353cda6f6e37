/*
 * Turns a collection's index specifications into an ordered JSON summary. listIndexes resolves the
 * connection, checks that database and collection are non-blank, and fetches the raw index
 * documents through CollectionInspector. describeIndex converts each document into a map of name,
 * readable key directions, inferred type, boolean flags, TTL, partial filter, collation and
 * wildcard projection. Optional entries are added only when present. The list, namespace and count
 * pass through CollectionIndexList before serialization.
 */
package t3.mcp.tools;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bson.Document;

import t3.mcp.mongo.CollectionRef;
import t3.mcp.mongo.CollectionInspector;
import t3.mcp.mongo.JsonMapper;
import app.utils.connman.MongoServerConnection;

/**
 * Lists indexes for a MongoDB collection and builds a JSON-serializable response
 * with the indexes, database, collection, and count.
 */
public class ListIndexesTool {
    private final t3.mcp.connection.ConnectionProvider connectionManager;

    /**
     * Creates the index listing tool.
     *
     * @param connectionManager shared MCP connection manager
     */
    public ListIndexesTool(t3.mcp.connection.ConnectionProvider connectionManager) {
        this.connectionManager = connectionManager;
    }

    /**
     * Checks run in this order: connection lookup, then database, then collection. The reported
     * count is the number of index documents returned.
     */
    String listIndexes(NamespaceRequest request) throws JsonProcessingException {
        MongoServerConnection connection = t3.mcp.mongo.ToolArgs.getConnectedConnection(this.connectionManager, request.connectionId());
        this.requireDatabase(request.database());
        this.requireCollection(request.collection());
        List<Document> documents = CollectionInspector.listIndexes(connection, new CollectionRef(request.database(), request.collection()));
        CollectionIndexList result = this.collectIndexes(new IndexListing(documents, request.database(), request.collection()));
        return JsonMapper.prettyWriter().writeValueAsString(this.toResponse(result));
    }

    private void requireDatabase(String database) {
        if (database == null || database.isBlank()) {
            throw new IllegalArgumentException("database is required");
        }
    }

    private void requireCollection(String collection) {
        if (collection == null || collection.isBlank()) {
            throw new IllegalArgumentException("collection is required");
        }
    }

    private CollectionIndexList collectIndexes(IndexListing listing) {
        // The list is presized to the number of index documents, and its order follows the order
        // CollectionInspector returned them in.
        List<Map<String, Object>> indexes = new ArrayList<>(listing.documents().size());
        for (Document document : listing.documents()) {
            indexes.add(this.describeIndex(document));
        }
        return new CollectionIndexList(listing.database(), listing.collection(), indexes, indexes.size());
    }

    private Map<String, Object> toResponse(CollectionIndexList result) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("database", result.database());
        map.put("collection", result.collection());
        map.put("indexes", result.indexes());
        map.put("count", result.count());
        return map;
    }

    /**
     * Only "name" is always written, and it is null if absent. Every other entry comes from a
     * helper that writes nothing when its source field is missing.
     */
    private Map<String, Object> describeIndex(Document indexDocument) {
        Map<String, Object> details = new LinkedHashMap<>();
        details.put("name", indexDocument.getString("name"));
        this.addKeyAndType(indexDocument, details);
        this.addFlags(indexDocument, details);
        this.addTtl(indexDocument, details);
        this.addOptionDocument(indexDocument, details, "partialFilterExpression");
        this.addCollation(indexDocument, details);
        this.addOptionDocument(indexDocument, details, "wildcardProjection");
        return details;
    }

    private void addKeyAndType(Document indexDocument, Map<String, Object> details) {
        Document key = indexDocument.get("key", Document.class);
        if (key != null) {
            details.put("key", this.keyToMap(key));
            details.put("type", this.indexType(key));
        }
    }

    /**
     * Numeric directions are compared through intValue, so 1, 1L and 1.0 all become "ascending"
     * and -1 becomes "descending". Other numbers and string values stay as stored. For example,
     * {"age": -1, "loc": "2dsphere"} becomes {"age": "descending", "loc": "2dsphere"}.
     */
    private Map<String, Object> keyToMap(Document key) {
        Map<String, Object> result = new LinkedHashMap<>(key.size());
        for (Map.Entry<String, Object> entry : key.entrySet()) {
            Object value = entry.getValue();
            String field = entry.getKey();
            if (value instanceof Number number) {
                int sortValue = number.intValue();
                value = sortValue == 1 ? "ascending" : sortValue == -1 ? "descending" : value;
            }
            result.put(field, value);
        }
        return result;
    }

    /**
     * Each flag is written only when stored as true; false or absent leaves the key out of the
     * output.
     */
    private void addFlags(Document indexDocument, Map<String, Object> details) {
        if (Boolean.TRUE.equals(indexDocument.getBoolean("unique"))) {
            details.put("unique", true);
        }
        if (Boolean.TRUE.equals(indexDocument.getBoolean("sparse"))) {
            details.put("sparse", true);
        }
        if (Boolean.TRUE.equals(indexDocument.getBoolean("hidden"))) {
            details.put("hidden", true);
        }
    }

    /**
     * Any non-null expireAfterSeconds value marks the index as TTL, and the value is copied
     * exactly as stored.
     */
    private void addTtl(Document indexDocument, Map<String, Object> details) {
        Object expireAfterSeconds = indexDocument.get("expireAfterSeconds");
        if (expireAfterSeconds != null) {
            details.put("expireAfterSeconds", expireAfterSeconds);
            details.put("isTTL", true);
        }
    }

    /**
     * Serves both partialFilterExpression and wildcardProjection. The named sub-document is
     * converted with DocumentConverter.toJsonMap and skipped when absent.
     */
    private void addOptionDocument(Document indexDocument, Map<String, Object> details, String name) {
        Document partialFilterExpression = indexDocument.get(name, Document.class);
        if (partialFilterExpression != null) {
            details.put(name, t3.mcp.mongo.DocumentConverter.toJsonMap(partialFilterExpression));
        }
    }

    /**
     * Only locale (null if absent) and, when present, strength are kept; all other collation
     * options are left out.
     */
    private void addCollation(Document indexDocument, Map<String, Object> details) {
        Document collation = indexDocument.get("collation", Document.class);
        if (collation == null) {
            return;
        }

        Map<String, Object> collationSummary = new LinkedHashMap<>();
        collationSummary.put("locale", collation.getString("locale"));
        if (collation.containsKey("strength")) {
            collationSummary.put("strength", collation.getInteger("strength"));
        }
        details.put("collation", collationSummary);
    }

    /**
     * Precedence runs as follows: an empty key gives "unknown", then the first string value, then
     * any field containing "$**" gives "wildcard", and finally the field count decides. For
     * example, {"a": "hashed", "b": 1} gives "hashed", {"$**": 1} gives "wildcard", and {"a": 1,
     * "b": -1} gives "compound".
     */
    private String indexType(Document key) {
        if (key == null || key.isEmpty()) {
            return "unknown";
        }

        String specialType = this.findSpecialType(key);
        if (specialType != null) {
            return specialType;
        }

        for (String field : key.keySet()) {
            if (field.contains("$**")) {
                return "wildcard";
            }
        }

        return key.size() == 1 ? "single" : "compound";
    }

    /**
     * Every switch branch, including default, yields the input string, so the result is the first
     * string value in key order. It is null when all values are non-strings.
     */
    private String findSpecialType(Document key) {
        for (Object value : key.values()) {
            if (value instanceof String string) {
                return switch (string) {
                    case "text" -> "text";
                    case "2dsphere" -> "2dsphere";
                    case "2d" -> "2d";
                    case "hashed" -> "hashed";
                    default -> string;
                };
            }
        }

        return null;
    }
}
