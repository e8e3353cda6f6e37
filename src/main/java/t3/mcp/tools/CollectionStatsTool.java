/*
 * Answers a collection stats request by checking the connection, database and collection arguments
 * and fetching the collStats document through CollectionInspector. It then copies chosen fields
 * into an ordered map that is written as indented JSON. Sizes appear twice, as raw bytes and as a
 * formatted string, and per-index sizes are copied only where the value is numeric.
 */
package t3.mcp.tools;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.LinkedHashMap;
import java.util.Map;

import t3.mcp.connection.ConnectionProvider;
import t3.mcp.mongo.CollectionRef;
import t3.mcp.mongo.CollectionInspector;
import t3.mcp.mongo.JsonMapper;
import t3.mcp.mongo.ToolArgs;
import app.utils.connman.MongoServerConnection;
import t3.utils.document.DocumentAttribute;
import t3.utils.document.DocumentNode;

/**
 * Reports the storage metrics of one collection: counts, sizes and the size of each index.
 */
public class CollectionStatsTool {
    private final ConnectionProvider connectionProvider;

    public CollectionStatsTool(ConnectionProvider connectionProvider) {
        this.connectionProvider = connectionProvider;
    }

    String getStats(CollectionStatsRequest request) throws JsonProcessingException {
        // The connection is looked up before the name checks run, so whatever that lookup raises
        // comes ahead of the argument errors below.
        MongoServerConnection connection = ToolArgs.getConnectedConnection(connectionProvider, request.connectionId());
        if (request.database() == null || request.database().isBlank()) {
            throw new IllegalArgumentException("database is required");
        }
        if (request.collection() == null || request.collection().isBlank()) {
            throw new IllegalArgumentException("collection is required");
        }

        DocumentAttribute stats = CollectionInspector.fetchCollStats(connection,
            new CollectionRef(request.database(), request.collection()));
        // A null from fetchCollStats becomes an error naming database.collection instead of an
        // empty report.
        if (stats == null) {
            throw new IllegalStateException("Statistics not available for " + request.database() + "."
                + request.collection());
        }

        // LinkedHashMap keeps insertion order, so the JSON fields come out in the order they are
        // put here.
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("database", request.database());
        response.put("collection", request.collection());
        response.put("documentCount", ToolArgs.getLongValue(stats, "count"));
        putSize(response, "dataSize", ToolArgs.getLongValue(stats, "size"));
        putSize(response, "storageSize", ToolArgs.getLongValue(stats, "storageSize"));
        response.put("avgObjSize", ToolArgs.getLongValue(stats, "avgObjSize"));
        response.put("indexCount", ToolArgs.getLongValue(stats, "nindexes"));
        putSize(response, "totalIndexSize", ToolArgs.getLongValue(stats, "totalIndexSize"));
        response.put("indexSizes", indexSizes(stats));
        return JsonMapper.prettyWriter().writeValueAsString(response);
    }

    /**
     * Puts the raw byte count under key and its readable form under key plus "Formatted", so
     * "dataSize" also yields "dataSizeFormatted".
     */
    private static void putSize(Map<String, Object> response, String key, long bytes) {
        response.put(key, bytes);
        response.put(key + "Formatted", ToolArgs.formatBytes(bytes));
    }

    private static Map<String, Object> indexSizes(DocumentAttribute stats) {
        Map<String, Object> sizes = new LinkedHashMap<>();
        DocumentNode node = stats.getChild("indexSizes");
        // A missing or non-document indexSizes gives an empty map, and any entry whose value is
        // not a Number is skipped; longValue drops any fractional part of a size.
        if (node instanceof DocumentAttribute indexSizes) {
            for (DocumentNode index : indexSizes.getChildren()) {
                Object value = index.getValue();
                if (value instanceof Number number) {
                    sizes.put(index.getName(), number.longValue());
                }
            }
        }
        return sizes;
    }
}
