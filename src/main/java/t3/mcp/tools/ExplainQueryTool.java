/*
 * Runs an explain with execution statistics for a find-style query and turns it into an ordered
 * map for JSON. The request is validated and its connection resolved. Then the filter, sort and
 * projection strings are parsed into BSON documents, and CollectionInspector runs the explain.
 * ExplainSummarizer reduces the result to totals, stages and scan flags. buildResponse then
 * assembles database, collection, filter, summary, warnings, stages and optional server info.
 * Missing database or collection surfaces as IllegalArgumentException, and serialization failures
 * surface as JsonProcessingException.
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
import t3.mcp.mongo.ExplainSpec;
import t3.mcp.mongo.ExplainStage;
import t3.mcp.mongo.ExplainSummary;
import app.utils.connman.MongoServerConnection;
import t3.utils.explain.ExplainResult;
import t3.utils.explain.ExplainVerbosity;

/**
 * Runs MongoDB explain plans for MCP tools and formats the result as a
 * JSON-serializable summary.
 */
public class ExplainQueryTool {
    private final t3.mcp.connection.ConnectionProvider connectionManager;

    /**
     * Creates the explain tool.
     *
     * @param connectionManager shared MCP connection manager
     */
    public ExplainQueryTool(t3.mcp.connection.ConnectionProvider connectionManager) {
        this.connectionManager = connectionManager;
    }

    /**
     * Runs an explain plan for a MongoDB query and returns the formatted JSON result.
     */
    String explainQuery(ExplainQueryRequest request) throws JsonProcessingException {
        // The connection is looked up before database and collection are checked, so any failure
        // from that lookup takes precedence over blank namespace fields.
        MongoServerConnection connection = this.resolveConnectionFor(request);
        // The filter goes straight to ToolArgs.parseDocument instead of the local parseDocument
        // helper, so unlike sort and projection it is never turned into null. The same parsed
        // document is echoed back in the response.
        Document filter = t3.mcp.mongo.ToolArgs.parseDocument(request.filter(), "filter");
        ExplainResult result = this.buildExplainResult(connection, request, filter);
        ExplainSummary summary = t3.mcp.mongo.ExplainSummarizer.summarize(result);
        Map<String, Object> response = this.buildResponse(new ExplainResponse(request, result, filter, summary));

        return t3.mcp.mongo.JsonMapper.prettyWriter().writeValueAsString(response);
    }

    /**
     * EXECUTION_STATS verbosity is what makes execution time and examined document and key counts
     * available to the summarizer. Sort and projection arrive here as null when absent.
     */
    private ExplainResult buildExplainResult(MongoServerConnection connection, ExplainQueryRequest request, Document filter) {
        Document sort = this.parseDocument(request.sort(), "sort");
        Document projection = this.parseDocument(request.projection(), "projection");
        CollectionRef collection = new CollectionRef(request.database(), request.collection());

        return CollectionInspector.explainQuery(connection, collection,
                ExplainSpec.of(filter)
                        .sort(sort)
                        .projection(projection)
                        .verbosity(ExplainVerbosity.EXECUTION_STATS)
                        .build());
    }

    /**
     * Null, blank text and text that parses to an empty document such as "{}" all become null. As
     * a result, an omitted argument and "{}" reach the explain spec the same way.
     */
    private Document parseDocument(String raw, String fieldName) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        Document parsed = t3.mcp.mongo.ToolArgs.parseDocument(raw, fieldName);
        return parsed.isEmpty() ? null : parsed;
    }

    private MongoServerConnection resolveConnectionFor(ExplainQueryRequest request) {
        MongoServerConnection connection = t3.mcp.mongo.ToolArgs.getConnectedConnection(this.connectionManager, request.connectionId());

        if (request.database() == null || request.database().isBlank()) {
            throw new IllegalArgumentException("database is required");
        }

        if (request.collection() == null || request.collection().isBlank()) {
            throw new IllegalArgumentException("collection is required");
        }

        return connection;
    }

    /**
     * Keys go in a fixed insertion order. serverInfo is appended last, and only when the explain
     * output contains it.
     */
    private Map<String, Object> buildResponse(ExplainResponse data) {
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("database", data.request().database());
        response.put("collection", data.request().collection());
        response.put("filter", t3.mcp.mongo.DocumentConverter.toJsonMap(data.filter()));
        response.put("summary", this.buildSummary(data.summary()));
        response.put("warnings", this.buildWarnings(data.summary()));
        response.put("hasPerformanceIssue", data.summary().hasPerformanceIssue());
        response.put("executionStages", this.buildStages(data.summary()));
        this.putServerInfo(response, data.result().document());
        return response;
    }

    private Map<String, Object> buildSummary(ExplainSummary summary) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("executionTimeMs", summary.executionTimeMs());
        result.put("totalDocsExamined", summary.totalDocsExamined());
        result.put("totalKeysExamined", summary.totalKeysExamined());
        // The index names are copied into a new ArrayList before being placed in the response map.
        result.put("indexesUsed", new ArrayList<>(summary.indexesUsed()));
        return result;
    }

    /**
     * A collection scan takes precedence: its specific warnings come first, followed by general
     * index advice. Otherwise, a performance issue produces a message with the document count; for
     * example, 5000 examined documents gives "...Query examined 5000 documents without using an
     * index." When neither applies, the list is empty.
     */
    private List<String> buildWarnings(ExplainSummary summary) {
        List<String> result = new ArrayList<>();
        if (summary.hasCollScan()) {
            result.addAll(summary.collScanWarnings());
            result.add("PERFORMANCE WARNING: Query uses collection scan (COLLSCAN). Consider adding an index on the queried fields.");
        } else if (summary.hasPerformanceIssue()) {
            result.add("PERFORMANCE WARNING: Query examined " + summary.totalDocsExamined() + " documents without using an index.");
        }
        return result;
    }

    private List<Map<String, Object>> buildStages(ExplainSummary summary) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (ExplainStage stage : summary.stages()) {
            result.add(this.buildStage(stage));
        }
        return result;
    }

    /**
     * returned and executionTimeMs are kept when they are at least zero, while docsExamined and
     * keysExamined are kept only when above zero. Negative values are dropped from all four. For
     * example, returned 0, docsExamined 0 and executionTimeMs 3 give {"stage": ..., "returned": 0,
     * "executionTimeMs": 3}.
     */
    private Map<String, Object> buildStage(ExplainStage stage) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("stage", stage.stage());
        this.putIfNonNegative(result, "returned", stage.returned());
        this.putIfPositive(result, "docsExamined", stage.docsExamined());
        this.putIfPositive(result, "keysExamined", stage.keysExamined());
        this.putIfNonNegative(result, "executionTimeMs", stage.executionTimeMs());
        if (stage.indexName() != null) {
            result.put("indexName", stage.indexName());
        }
        return result;
    }

    private void putIfNonNegative(Map<String, Object> map, String key, long value) {
        if (value >= 0) {
            map.put(key, value);
        }
    }

    private void putIfPositive(Map<String, Object> map, String key, long value) {
        if (value > 0) {
            map.put(key, value);
        }
    }

    /**
     * Added only when the explain output has a serverInfo sub-document. Host, port and version are
     * copied one by one, and any that are absent become null.
     */
    private void putServerInfo(Map<String, Object> result, Document explainDocument) {
        Document serverInfo = explainDocument.get("serverInfo", Document.class);
        if (serverInfo != null) {
            Map<String, Object> serverInfoResult = new LinkedHashMap<>();
            serverInfoResult.put("host", serverInfo.getString("host"));
            serverInfoResult.put("port", serverInfo.getInteger("port"));
            serverInfoResult.put("version", serverInfo.getString("version"));
            result.put("serverInfo", serverInfoResult);
        }
    }

}
