/*
 * Lists the collections of one database as pretty-printed JSON, optionally with per-collection
 * statistics. listCollections fetches collection infos through the shared MongoClientBuilder. It
 * wraps them, with the connection, database and stats flag, in a ListCollectionsCall and builds
 * one ordered map per collection. When stats are requested, each collection needs its own stats
 * lookup through the connection's DatabaseCache; a failed lookup only leaves the stats keys out.
 * The response adds a total count and, for stats requests over many collections, a slowness
 * warning.
 */
package t3.mcp.tools;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.math3.util.Pair;
import org.bson.BsonDocument;
import org.pmw.tinylog.Logger;

import t3.mcp.connection.ConnectionProvider;
import t3.mcp.mongo.JsonMapper;
import t3.mcp.mongo.ToolArgs;
import app.utils.connman.MongoServerConnection;
import t3.mcp.mongo.DatabaseCache;
import app.utils.connman.mongodb.CollectionInfo;
import app.utils.connman.mongodb.CollectionType;
import app.utils.connman.mongodb.MongoClientBuilder;
import t3.utils.document.DocumentAttribute;

public class ListCollectionsTool {

    /**
     * Timeout value passed with each per-collection stats lookup.
     */
    private static final int STATS_TIMEOUT_MS = 5000;
    /**
     * A stats request over more than this many collections adds a warning to the response.
     */
    private static final int LARGE_COLLECTION_THRESHOLD = 50;

    private final ConnectionProvider connectionProvider;

    public ListCollectionsTool(ConnectionProvider connectionProvider) {
        this.connectionProvider = connectionProvider;
    }

    String listCollections(ListCollectionsRequest request) throws JsonProcessingException {
        MongoServerConnection connection = ToolArgs.getConnectedConnection(connectionProvider, request.connectionId());
        requireDatabase(request.database());
        // Boolean.TRUE.equals treats null and false alike, so stats are off unless the flag is
        // explicitly true.
        boolean includeStats = Boolean.TRUE.equals(request.includeStats());

        List<CollectionInfo> collections = MongoClientBuilder.getInstance()
            .listCollectionInfos(connection, request.database());
        CollectionList collectionList = buildCollectionList(
            new ListCollectionsCall(collections, connection, request.database(), includeStats),
            request.database()
        );
        return JsonMapper.prettyWriter().writeValueAsString(buildResponse(collectionList, includeStats));
    }

    private void requireDatabase(String database) {
        if (database == null || database.isBlank()) {
            throw new IllegalArgumentException("database is required");
        }
    }

    private CollectionList buildCollectionList(ListCollectionsCall call, String database) {
        List<Map<String, Object>> result = new ArrayList<>();

        for (CollectionInfo collection : call.getCollections()) {
            result.add(buildCollectionEntry(collection, call));
        }

        // totalCount is the number of entries built, which equals the number of collection infos
        // returned.
        return new CollectionList(database, result, result.size());
    }

    private Map<String, Object> buildCollectionEntry(CollectionInfo collection, ListCollectionsCall call) {
        Map<String, Object> collectionInfo = new LinkedHashMap<>();
        collectionInfo.put("name", collection.name);
        collectionInfo.put("type", collectionTypeName(collection.type));
        addCollectionOptions(collection.options, collectionInfo);

        if (call.isIncludeStats()) {
            addCollectionStats(
                call.getConnection(),
                call.getDatabase(),
                collection.name,
                collectionInfo
            );
        }

        return collectionInfo;
    }

    /**
     * Null and the ordinary kinds, including clustered and other, all map to collection. The
     * switch expression has no default, so adding a CollectionType constant breaks compilation
     * until it is mapped here.
     */
    private String collectionTypeName(CollectionType collectionType) {
        if (collectionType == null) {
            return "collection";
        }
        return switch (collectionType) {
            case COLLECTION, CLUSTERED_COLLECTION, OTHER -> "collection";
            case TIMESERIES -> "timeseries";
            case VIEW -> "view";
        };
    }

    /**
     * Only capped and viewOn are copied; other options are ignored. getBoolean and getString
     * require the stored values to be a BSON boolean and a BSON string.
     */
    private void addCollectionOptions(BsonDocument options, Map<String, Object> collectionInfo) {
        if (options == null || options.isEmpty()) {
            return;
        }
        if (options.containsKey("capped")) {
            collectionInfo.put("capped", options.getBoolean("capped").getValue());
        }
        if (options.containsKey("viewOn")) {
            collectionInfo.put("viewOn", options.getString("viewOn").getValue());
        }
    }

    private void addCollectionStats(MongoServerConnection connection,
                                    String database,
                                    String collectionName,
                                    Map<String, Object> collectionInfo) {
        // Every failure here, including a failed cast of the stats value, is caught and logged at
        // debug level. The entry is still returned, just without stats keys.
        try {
            DatabaseCache statsProvider = connection.getDatabaseCache();
            // A connection without a database cache gives no stats, and the entry is left as it
            // is.
            if (statsProvider == null) {
                Logger.debug("Statistics not available for connection");
                return;
            }

            Pair<?, ?> stats =
                statsProvider.getCollectionStats(database, collectionName, STATS_TIMEOUT_MS);

            // A missing pair, or one with no first element, also leaves the entry without stats.
            if (stats == null || stats.getFirst() == null) {
                Logger.debug("No stats available for collection {}.{}", database, collectionName);
                return;
            }

            // Only the first element of the pair is used, and it is cast to DocumentAttribute.
            putStats((DocumentAttribute) stats.getFirst(), collectionInfo);

        } catch (Exception e) {
            Logger.debug("Could not get stats for collection {}.{}: {}",
                database, collectionName, e.getMessage());
        }
    }

    /**
     * Each size is stored both as a raw long and as a string from ToolArgs.formatBytes; nindexes
     * is exposed as indexCount.
     */
    private void putStats(DocumentAttribute stats, Map<String, Object> collectionInfo) {
        collectionInfo.put("documentCount", ToolArgs.getLongValue(stats, "count"));

        long size = ToolArgs.getLongValue(stats, "size");
        collectionInfo.put("size", size);
        collectionInfo.put("sizeFormatted", ToolArgs.formatBytes(size));

        long storageSize = ToolArgs.getLongValue(stats, "storageSize");
        collectionInfo.put("storageSize", storageSize);
        collectionInfo.put("storageSizeFormatted", ToolArgs.formatBytes(storageSize));

        collectionInfo.put("indexCount", ToolArgs.getLongValue(stats, "nindexes"));
    }

    private Map<String, Object> buildResponse(CollectionList collectionList, boolean includeStats) {
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("database", collectionList.getDatabase());
        response.put("collections", collectionList.getCollections());
        response.put("totalCount", collectionList.getTotalCount());

        // Example: includeStats with 51 collections adds the warning; 50 collections, or stats
        // turned off, adds none.
        if (includeStats && collectionList.getTotalCount() > LARGE_COLLECTION_THRESHOLD) {
            response.put("warnings", List.of(
                "includeStats=true with " + collectionList.getTotalCount() +
                " collections may be slow (requires one query per collection)."
            ));
        }

        return response;
    }

}
