/*
 * Lists a collection's search indexes as pretty-printed JSON, giving each index's name, status,
 * queryable flag and vector field settings. The feature flag is checked first, then the connection
 * and namespace. Next comes whether the deployment supports search for the database, and only then
 * is SearchIndexService asked for the indexes. A disabled flag or missing support yields a
 * plain-text message instead of JSON, and any other listing failure is thrown. Field settings
 * without a value are left out of the output.
 */
package t3.mcp.tools;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import t3.common.oidc.Either;
import t3.mcp.connection.ConnectionProvider;
import t3.mcp.mongo.CollectionRef;
import t3.mcp.mongo.JsonMapper;
import t3.mcp.mongo.ToolArgs;
import t3.searchindex.CommandFailure;
import t3.searchindex.NotSupportedError;
import t3.searchindex.SearchIndexService;
import t3.searchindex.SearchIndexSupport;
import app.vectorsearch.VectorSearchIndexEntry;
import app.vectorsearch.SearchField;
import app.utils.FeatureFlag;
import app.utils.connman.MongoServerConnection;

public final class SearchIndexTool {

    /**
     * Both messages are returned as plain text in place of the JSON response.
     */
    static final String SEARCH_NOT_ENABLED_MESSAGE = "Search indexes are not enabled in Studio 3T.";
    static final String SEARCH_NOT_AVAILABLE_MESSAGE =
        "Search indexes are not available for this database on this deployment.";

    private final ConnectionProvider connectionProvider;
    private final SearchIndexService searchIndexService;
    /**
     * Read on every call, so a change to the flag takes effect without rebuilding the tool.
     */
    private final BooleanSupplier isSearchIndexEnabled;

    public SearchIndexTool(ConnectionProvider connectionProvider) {
        this(connectionProvider, new SearchIndexService(), FeatureFlag.SEARCH_INDEXES::isEnabled);
    }

    /**
     * Lets the service and the flag check be supplied directly instead of the defaults.
     */
    SearchIndexTool(ConnectionProvider connectionProvider,
                    SearchIndexService searchIndexService,
                    BooleanSupplier isSearchIndexEnabled) {
        this.connectionProvider = connectionProvider;
        this.searchIndexService = searchIndexService;
        this.isSearchIndexEnabled = isSearchIndexEnabled;
    }

    String listSearchIndexes(Studio3TToolService.ListIndexesParams params) throws JsonProcessingException {
        // Checked before any connection lookup, so a disabled flag returns early whatever
        // connection id is given.
        if (!isSearchIndexEnabled.getAsBoolean()) {
            return SEARCH_NOT_ENABLED_MESSAGE;
        }

        MongoServerConnection connection = ToolArgs.getConnectedConnection(connectionProvider, params.connectionId());
        requireField(params.database(), "database");
        requireField(params.collection(), "collection");
        CollectionRef ref = new CollectionRef(params.database(), params.collection());

        if (!SearchIndexSupport.isSearchSupported(connection, ref.getDatabase())) {
            return SEARCH_NOT_AVAILABLE_MESSAGE;
        }

        Either<CommandFailure, List<VectorSearchIndexEntry>> result = searchIndexService
            .listSearchIndexes(connection, ref.getDatabase(), ref.getCollection());

        // A NotSupportedError on the left is treated like missing support and gives the same
        // message as the support check. Any other failure becomes an IllegalStateException
        // carrying its description.
        if (result.isLeft()) {
            if (result.getLeft() instanceof NotSupportedError) {
                return SEARCH_NOT_AVAILABLE_MESSAGE;
            }
            throw new IllegalStateException("Could not list search indexes: " + result.getLeft().getDescription());
        }

        return JsonMapper.prettyWriter().writeValueAsString(buildIndexListResponse(ref, result.getRight()));
    }

    private static void requireField(String value, String fieldName) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(fieldName + " is required");
        }
    }

    /**
     * count is the number of mapped entries, so it always equals the size of the index list.
     */
    private static Map<String, Object> buildIndexListResponse(CollectionRef ref, List<VectorSearchIndexEntry> indexes) {
        List<Map<String, Object>> entries = indexes.stream()
            .map(SearchIndexTool::buildIndexEntry)
            .toList();

        Map<String, Object> response = new LinkedHashMap<>();
        response.put("database", ref.getDatabase());
        response.put("collection", ref.getCollection());
        response.put("indexes", entries);
        response.put("count", entries.size());
        return response;
    }

    private static Map<String, Object> buildIndexEntry(VectorSearchIndexEntry index) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("name", index.getName());
        entry.put("status", index.getStatus());
        entry.put("queryable", index.isQueryable());
        entry.put("fields", index.getFields().stream()
            .map(SearchIndexTool::buildVectorFieldMap)
            .toList());
        return entry;
    }

    /**
     * Only settings with a value appear, so fields of different types can carry different sets of
     * keys.
     */
    private static Map<String, Object> buildVectorFieldMap(SearchField field) {
        Map<String, Object> map = new LinkedHashMap<>();
        putIfPresent(map, "type", field.getType());
        putIfPresent(map, "path", field.getPath());
        putIfPresent(map, "model", field.getModel());
        putIfPresent(map, "modality", field.getModality());
        putIfPresent(map, "numDimensions", field.getNumDimensions());
        putIfPresent(map, "similarity", field.getSimilarity());
        putIfPresent(map, "quantization", field.getQuantization());
        return map;
    }

    /**
     * Skips null values and blank strings; non-string values such as a numDimensions of 0 are
     * kept. Example: a model of "  " is omitted, while a path of "embedding" is kept.
     */
    private static void putIfPresent(Map<String, Object> map, String key, Object value) {
        boolean blank = value instanceof String string && string.isBlank();
        if (value != null && !blank) {
            map.put(key, value);
        }
    }
}
