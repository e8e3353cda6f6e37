/*
 * Serves find_documents. It validates the connection, database and collection, parses filter, sort
 * and projection from JSON text, clamps the paging and runs the query through CollectionInspector
 * with a QuerySpec carrying a server time limit. Each returned document is converted to a JSON map
 * and measured as compact JSON text, and documents over the character cap are replaced by a stub
 * holding a preview. The response echoes the effective skip and limit and adds a hasMore hint.
 */
package t3.mcp.tools;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bson.Document;

import t3.mcp.connection.ConnectionProvider;
import t3.mcp.mongo.CollectionRef;
import t3.mcp.mongo.CollectionInspector;
import t3.mcp.mongo.DocumentConverter;
import t3.mcp.mongo.JsonMapper;
import t3.mcp.mongo.Pagination;
import t3.mcp.mongo.QuerySpec;
import t3.mcp.mongo.Timeout;
import t3.mcp.mongo.ToolArgs;
import app.utils.connman.MongoServerConnection;

/**
 * Runs a read-only find for find_documents: at most 50 documents a page, each cut to 4 KB of
 * JSON, with a 30-second server time limit.
 */
public class FindDocumentsTool {

    /**
     * Both the upper bound and the default for the page size; see clampLimit.
     */
    static final int MAX_LIMIT = 50;
    /**
     * Counted in characters of compact JSON text from JsonMapper.mapper(), not in bytes of the
     * stored document.
     */
    static final int MAX_DOCUMENT_CHARS = 4096;
    static final int TIMEOUT_SECONDS = 30;

    private final ConnectionProvider connectionProvider;

    public FindDocumentsTool(ConnectionProvider connectionProvider) {
        this.connectionProvider = connectionProvider;
    }

    String query(FindDocumentsRequest request) throws JsonProcessingException {
        MongoServerConnection connection = ToolArgs.getConnectedConnection(connectionProvider, request.connectionId());
        if (request.database() == null || request.database().isBlank()) {
            throw new IllegalArgumentException("database is required");
        }
        if (request.collection() == null || request.collection().isBlank()) {
            throw new IllegalArgumentException("collection is required");
        }

        Document filter = ToolArgs.parseDocument(request.query().filter(), "filter");
        Document sort = ToolArgs.parseDocument(request.query().sort(), "sort");
        Document projection = ToolArgs.parseDocument(request.query().projection(), "projection");
        int limit = clampLimit(request.paging().limit());
        // A null skip starts at the first matching document.
        int skip = request.paging().skip() != null ? request.paging().skip() : 0;

        // Empty sort and projection documents are passed as null, so the query is built without
        // them.
        QuerySpec spec = QuerySpec.of(filter)
            .setSort(sort.isEmpty() ? null : sort)
            .setProjection(projection.isEmpty() ? null : projection)
            .setPagination(Pagination.of(skip, limit))
            .setTimeout(new Timeout(TIMEOUT_SECONDS))
            .build();
        List<Document> documents = (List<Document>) CollectionInspector.queryDocuments(connection,
            new CollectionRef(request.database(), request.collection()), spec);

        List<Object> results = new ArrayList<>(documents.size());
        int truncated = 0;
        for (Document document : documents) {
            Map<String, Object> json = DocumentConverter.toJsonMap(document);
            String text = JsonMapper.mapper().writeValueAsString(json);
            // A document whose compact JSON is 5000 characters is counted here and replaced by a
            // stub with its _id and the first 4096 characters.
            if (text.length() > MAX_DOCUMENT_CHARS) {
                truncated++;
                results.add(truncatedDocument(json, text));
            } else {
                results.add(json);
            }
        }

        Map<String, Object> response = new LinkedHashMap<>();
        response.put("database", request.database());
        response.put("collection", request.collection());
        response.put("documents", results);
        response.put("count", results.size());
        response.put("skip", skip);
        response.put("limit", limit);
        // A full page suggests there may be more; the next page starts at skip + limit.
        response.put("hasMore", results.size() == limit);
        // truncatedDocuments appears only when at least one document was cut.
        if (truncated > 0) {
            response.put("truncatedDocuments", truncated);
        }
        return JsonMapper.prettyWriter().writeValueAsString(response);
    }

    /** Null or below 1 gives the maximum; above 50 is cut to 50. */
    private static int clampLimit(Integer limit) {
        // Examples: a limit of 0 gives 50, 20 stays 20 and 80 becomes 50.
        if (limit == null || limit < 1) {
            return MAX_LIMIT;
        }
        return Math.min(limit, MAX_LIMIT);
    }

    /**
     * The preview is cut at MAX_DOCUMENT_CHARS characters of the compact text, so it is not a
     * complete JSON object; _originalSize holds the full length in characters.
     */
    private static Map<String, Object> truncatedDocument(Map<String, Object> json, String text) {
        Map<String, Object> cut = new LinkedHashMap<>();
        cut.put("_id", json.get("_id"));
        cut.put("_truncated", true);
        cut.put("_originalSize", text.length());
        cut.put("_preview", text.substring(0, MAX_DOCUMENT_CHARS));
        return cut;
    }
}
