/*
 * Answers list_databases by resolving the connected connection, walking the database sizes from
 * CollectionInspector and building one ordered map per database. Size fields appear only when a
 * size is known. Collection counts are fetched only when the caller asks for them, at the cost of
 * one extra countCollections call per database.
 */
package t3.mcp.tools;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;

import t3.mcp.connection.ConnectionProvider;
import t3.mcp.mongo.CollectionSize;
import t3.mcp.mongo.CollectionInspector;
import t3.mcp.mongo.JsonMapper;
import t3.mcp.mongo.ToolArgs;
import app.utils.connman.MongoServerConnection;

/**
 * Lists the databases of a connection with their sizes and, when asked, their collection counts.
 */
public class ListDatabasesTool {
    private final ConnectionProvider connectionProvider;

    public ListDatabasesTool(ConnectionProvider connectionProvider) {
        this.connectionProvider = connectionProvider;
    }

    String listDatabases(ListDatabasesRequest request) throws JsonProcessingException {
        MongoServerConnection connection = ToolArgs.getConnectedConnection(connectionProvider, request.connectionId());
        // Boolean.TRUE.equals treats a null flag as false, so counts are left off unless
        // explicitly requested.
        boolean includeCounts = Boolean.TRUE.equals(request.includeCollectionCounts());

        List<Map<String, Object>> databases = new ArrayList<>();
        for (CollectionSize database : (List<CollectionSize>) CollectionInspector.listCollectionSizes(connection)) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("name", database.name());
            // An unknown size (-1) is left out rather than reported as a number.
            if (database.size() >= 0) {
                entry.put("sizeOnDisk", database.size());
                entry.put("sizeFormatted", ToolArgs.formatBytes(database.size()));
                entry.put("empty", database.empty());
            }
            if (includeCounts) {
                // An empty OptionalLong leaves collectionCount out of this entry instead of
                // failing the whole listing.
                OptionalLong count = CollectionInspector.countCollections(connection, database.name());
                if (count.isPresent()) {
                    entry.put("collectionCount", count.getAsLong());
                }
            }
            databases.add(entry);
        }

        Map<String, Object> response = new LinkedHashMap<>();
        response.put("databases", databases);
        // totalCount is the number of entries, one per listed database.
        response.put("totalCount", databases.size());
        return JsonMapper.prettyWriter().writeValueAsString(response);
    }
}
