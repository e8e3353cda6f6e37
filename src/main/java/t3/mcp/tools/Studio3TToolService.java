/*
 * Exposes database inspection and support tools to language-model clients through two paths, both
 * built from the same annotated methods. Each public tool method passes its work to a helper tool
 * object through trackExecution, which reports success or failure and the elapsed time. For MCP,
 * specifications are built once in the constructor: langchain4j reflects over the @Tool methods,
 * the names are filtered by exposedToolNames, each one is paired with a handler from
 * buildHandlerMap, and its schema is converted to MCP form. For AI services, getAiServicesTools
 * rebuilds its map on every call after feature-flag and support-chat filtering, and wraps each
 * handler in a cancellation check driven by the shared cancelRequested flag and activeToolThreads
 * set.
 */
package t3.mcp.tools;

import com.fasterxml.jackson.annotation.JsonProperty;

import dev.langchain4j.agent.tool.P;
import dev.langchain4j.agent.tool.Tool;
import dev.langchain4j.agent.tool.ToolSpecification;
import dev.langchain4j.agent.tool.ToolSpecifications;
import dev.langchain4j.internal.Json;
import dev.langchain4j.model.chat.request.json.JsonBooleanSchema;
import dev.langchain4j.model.chat.request.json.JsonEnumSchema;
import dev.langchain4j.model.chat.request.json.JsonIntegerSchema;
import dev.langchain4j.model.chat.request.json.JsonNumberSchema;
import dev.langchain4j.model.chat.request.json.JsonObjectSchema;
import dev.langchain4j.model.chat.request.json.JsonSchemaElement;
import dev.langchain4j.model.chat.request.json.JsonStringSchema;
import dev.langchain4j.model.output.structured.Description;
import dev.langchain4j.service.tool.ToolExecutor;

import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.server.McpSyncServerExchange;
import io.modelcontextprotocol.spec.McpSchema;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;

import org.pmw.tinylog.Logger;

import t3.mcp.connection.ConnectionProvider;
import t3.mcp.logcollector.LogCollectorParams;
import t3.mcp.logcollector.LogCollectorTool;
import t3.mcp.mongo.ToolArgs;
import app.support.tools.SupportChecksTool;
import t3.searchindex.SearchHelpText;
import app.utils.FeatureFlag;
import app.utils.ToolParams;
import app.utils.ToolProvider;
import t3.utils.logging.TelemetryReporter;

public class Studio3TToolService implements ToolProvider {
  private final ConnectedTabsTool listConnectedTabsTool;
  private final ListConnectionsTool listConnectionsTool;
  private final ConnectTool connectTool;
  private final ListDatabasesTool listDatabasesTool;
  private final ListCollectionsTool listCollectionsTool;
  private final ListIndexesTool listIndexesTool;
  private final SearchIndexTool listSearchIndexesTool;
  private final FindDocumentsTool queryTool;
  private final ExplainQueryTool explainQueryTool;
  private final SchemaAnalysisTool analyzeSchemaTool;
  private final CollectionStatsTool getCollectionStatsTool;
  private final CollectionHealthTool assessCollectionHealthTool;
  private final LogCollectorTool logCollectorTool;
  private final SupportChecksTool supportChecksTool;
  /**
   * Names returned by ToolNames.collectToolNames for the McpTool annotation. Only specifications
   * whose name is in this set become MCP tools.
   */
  private final Set exposedToolNames;
  /**
   * Consulted only on the AI-services path, once per tool name. It is given this service and a
   * method reference to the support-chat flag, not the flag's current value.
   */
  private final SupportChatToolFilter supportChatToolFilter;
  /**
   * Fixed at construction and returned as is. The MCP path never consults featureGatedTools.
   */
  private final List mcpToolSpecifications;
  /**
   * Maps a tool name to a BooleanSupplier. A name with no entry counts as enabled, and only
   * getAiServicesTools reads this map through isFeatureOn.
   */
  private final Map featureGatedTools;
  /**
   * Written by the thread that calls requestCancellation and read by tool threads in
   * wrapAiServicesHandler, so it is volatile to make the change visible without locking. It stays
   * set until resetCancellation.
   */
  private volatile boolean cancelRequested;
  /**
   * Holds the threads currently inside an AI-services tool call. It is a concurrent set because
   * tool threads add and remove themselves while requestCancellation iterates over it.
   */
  private final Set<Thread> activeToolThreads = ConcurrentHashMap.newKeySet();

  private static final String LIST_CONNECTED_TABS_DESC =
      "Returns a list of connected MongoDB tabs in Studio 3T that have database context.\n\n"
          + "**Filtering:** Only returns tabs where (1) the connection is active/connected, (2) "
          + "databaseName is specified and non-blank, and (3) the tab type is one of the supported types: "
          + "INTELLISHELL, AGGREGATION, COLLECTION_VIEWER, VIEW. Collection is optional; includes tabs like "
          + "IntelliShell that provide database context without collection. Other tab types (e.g., SQL Editor, "
          + "Search, Schema Analysis) and disconnected or database-less tabs are excluded.\n\n"
          + "**Returned Attributes per Tab:**\n"
          + "- `tabId`: Unique identifier (UUID) for this tab instance. Stable across tab moves and updates.\n"
          + "- `tabName`: Human-readable tab label visible in the UI (e.g. \"movies — Atlas\", \"orders — Local\").\n"
          + "- `tabType`: Tab category, one of: COLLECTION_VIEWER, VIEW, AGGREGATION, INTELLISHELL.\n"
          + "- `connectionAvailable`: Boolean indicating if the tab's MongoDB connection is currently active/connected (always true in results).\n"
          + "- `connectionId`: UUID of the MongoDB connection.\n"
          + "- `connectionName`: User-friendly name of the connection (e.g. \"Production\", \"Local\").\n"
          + "- `databaseName`: Name of the MongoDB database the tab is viewing (always present and non-blank in results).\n"
          + "- `collectionName`: Name of the MongoDB collection the tab is viewing (null/absent for database-only tabs like IntelliShell).\n\n"
          + "**When to Use:** The primary goal of this tool is to discover which database and collections to use, "
          + "by inspecting the attributes of open tabs like collectionName and databaseName. The secondary goal is to get the list of currently open tabs. "
          + "Use the returned tabs to:\n"
          + "1. Show users which connected tabs with database context are available.\n"
          + "2. If a user's request is ambiguous about which database or tab to work with, ask a clarifying "
          + "question (e.g., \"I see you have tabs for both 'sample_mflix' and 'shop' databases. Which would "
          + "you like me to use?\").\n"
          + "3. Resolve ambiguity when a task requires specific database information not explicitly provided by the user.\n"
          + "4. Re-query tab state if context becomes unclear during a multi-step operation to ensure accuracy.\n\n"
          + "If no connected tabs with database context are open, the response indicates this. Users may need "
          + "to open a tab and select a database to provide the necessary context for your operations.";

  private static final String LIST_CONNECTIONS_DESC =
      "Use this tool when the user wants to discover available MongoDB connections in Studio 3T. "
          + "Lists all saved connections including their connection status. Call this tool first before "
          + "any other tool that requires a connectionId. "
          + "Returns an array of objects with connectionId (UUID), name, isConnected (boolean), and serverAddress fields.";

  private static final String CONNECT_DESC =
      "Use this tool when the user wants to open or activate a MongoDB connection in Studio 3T. "
          + "Use list_connections first to get a valid connectionId. "
          + "Supports connections requiring SSH tunnels or password prompts (waits up to 60 seconds). "
          + "Returns immediately if the connection is already open.";

  private static final String LIST_DATABASES_DESC =
      "Use this tool when the user wants to see what databases are available on a MongoDB server. "
          + "Lists all MongoDB databases with their names, sizes, and optional collection counts. "
          + "Use list_connections first to get a valid connectionId. "
          + "Set includeCollectionCounts=true for richer output (slower: one extra query per database).";

  private static final String LIST_COLLECTIONS_DESC =
      "Use this tool when the user wants to see what collections exist in a database. "
          + "Lists all collections with names, types, and optional statistics. "
          + "Use list_connections first to get a valid connectionId, then list_databases to find database names. "
          + "Set includeStats=true to include document counts and sizes for each collection.";

  private static final String LIST_INDEXES_DESC =
      "Use this tool when the user wants to see indexes on a collection or diagnose index-related performance. "
          + "Lists all indexes with key specs, types, and options "
          + "(unique, sparse, TTL, partialFilter, collation, wildcard).";

  private static final String LIST_SEARCH_INDEXES_DESC =
      "Use this tool when the user asks about vector search indexes on a collection, and before "
          + "writing a $vectorSearch stage, to use real index names and field paths. "
          + "Lists the collection's vector search indexes with name, status, whether the index can be "
          + "queried, and its fields: autoEmbed (path, model, modality), vector (path, numDimensions, "
          + "similarity, quantization) and filter (path). "
          + "Regular indexes are listed by list_indexes, not by this tool. "
          + "Use list_connections first to get a valid connectionId.";

  private static final String GET_SEARCH_INDEXES_HELP_DESC =
      "Use this tool when the user asks where to find, how to start with, or what they can do with vector "
          + "search or search indexes in Studio 3T. Returns step-by-step instructions for Studio 3T's Search "
          + "Indexes tab and its dialogs; answer from them instead of guessing the UI.";

  /**
   * findDocuments passes limit through unchanged. Of the paging values, this class adjusts only
   * skip.
   */
  private static final String FIND_DOCUMENTS_DESC =
      "Use this tool ONLY when the user explicitly asks to run/execute a query and see actual results from the database. "
          + "Do NOT use this tool when the user just asks you to write, generate, or show a MongoDB query — in that case, output the query syntax directly without calling any tool. "
          + "Executes a read-only find() query and returns matching documents. "
          + "Supports filter, sort, projection, limit (max 50), and skip for pagination. "
          + "Documents are truncated to 4KB each; query times out after 30 seconds.";

  private static final String EXPLAIN_QUERY_DESC =
      "Use this tool ONLY when the user explicitly asks to explain a query, check performance, or diagnose index usage. "
          + "Do NOT use this tool for general query generation. "
          + "Runs explain('executionStats') on a find query and returns structured analysis. "
          + "Reports execution stages, index usage, COLLSCAN warnings, docs/keys examined, and timing.";

  private static final String ANALYZE_SCHEMA_DESC =
      "Use this tool ONLY when the user explicitly asks to analyze or inspect the schema/structure of a collection. "
          + "Do NOT use this tool just to generate a query — you already know MongoDB query syntax. "
          + "Analyzes the schema by sampling documents and returns field names, types, nesting structure, presence percentages, and type conflicts.";

  private static final String GET_COLLECTION_STATS_DESC =
      "Use this tool when the user wants detailed storage metrics for a specific collection. "
          + "Retrieves document count, data size, storage size, average object size, "
          + "total index size, and per-index sizes. "
          + "Use list_connections to get a valid connectionId.";

  private static final String ASSESS_COLLECTION_HEALTH_DESC =
      "Use this tool when the user wants to check the health of a collection or get optimization recommendations. "
          + "Assesses index usage, schema consistency, and storage efficiency, "
          + "providing scores and actionable recommendations. "
          + "Use list_connections to get a valid connectionId.";

  /**
   * The search-index tools are gated on SEARCH_INDEXES, and the log-collector and support-check
   * tools on SUPPORT_CHAT_TOOLS. Each supplier is a method reference evaluated on every check, so
   * toggling a flag takes effect on the next getAiServicesTools call.
   */
  public Studio3TToolService(ConnectionProvider context) {
    // Map.of rejects duplicate and null keys. If either external TOOL_NAME equals another key,
    // construction fails with IllegalArgumentException before any tool is created.
    this(
        context,
        Map.of(
            "list_search_indexes", (BooleanSupplier) FeatureFlag.SEARCH_INDEXES::isEnabled,
            "get_search_indexes_help", (BooleanSupplier) FeatureFlag.SEARCH_INDEXES::isEnabled,
            LogCollectorTool.TOOL_NAME, (BooleanSupplier) FeatureFlag.SUPPORT_CHAT_TOOLS::isEnabled,
            SupportChecksTool.TOOL_NAME, (BooleanSupplier) FeatureFlag.SUPPORT_CHAT_TOOLS::isEnabled));
  }

  /**
   * Accepts any gate map. Its values must be BooleanSupplier because isFeatureOn casts them, and a
   * value of the wrong type fails only when that tool name is checked.
   */
  Studio3TToolService(ConnectionProvider context, Map featureGatedTools) {
    this.featureGatedTools = featureGatedTools;
    listConnectedTabsTool = new ConnectedTabsTool();
    listConnectionsTool = new ListConnectionsTool(context);
    connectTool = new ConnectTool(context);
    listDatabasesTool = new ListDatabasesTool(context);
    listCollectionsTool = new ListCollectionsTool(context);
    listIndexesTool = new ListIndexesTool(context);
    // Both list_search_indexes and list_indexes use ListIndexesParams, but they run through
    // different helpers.
    listSearchIndexesTool = new SearchIndexTool(context);
    queryTool = new FindDocumentsTool(context);
    explainQueryTool = new ExplainQueryTool(context);
    analyzeSchemaTool = new SchemaAnalysisTool(context);
    getCollectionStatsTool = new CollectionStatsTool(context);
    assessCollectionHealthTool = new CollectionHealthTool(context);
    logCollectorTool = new LogCollectorTool();
    supportChecksTool = new SupportChecksTool();
    // Must be assigned before buildMcpToolSpecifications runs, because that method's filter reads
    // this set.
    exposedToolNames = ToolNames.collectToolNames(getClass(), McpTool.class);
    supportChatToolFilter = new SupportChatToolFilter(this, FeatureFlag.SUPPORT_CHAT_TOOLS::isEnabled);
    // Runs last because it reflects over this instance and reads exposedToolNames. The handlers it
    // captures touch the tool fields only when they are invoked.
    mcpToolSpecifications = buildMcpToolSpecifications();
  }

  @AiHelperTool
  @Tool(name = "list_connected_tabs", value = LIST_CONNECTED_TABS_DESC)
  public String listConnectedTabs() throws Exception {
    // As with every tool method, the work runs inside trackExecution, so telemetry records it
    // under the same name as the @Tool annotation.
    return trackExecution("list_connected_tabs", listConnectedTabsTool::execute);
  }

  @McpTool
  @Tool(name = "list_connections", value = LIST_CONNECTIONS_DESC)
  public String listConnections() throws Exception {
    return trackExecution("list_connections", listConnectionsTool::execute);
  }

  @McpTool
  @Tool(name = "connect", value = CONNECT_DESC)
  public String connect(@P("Connection parameters") ConnectParams params)
      throws Exception {
    // A null params record throws NullPointerException inside the lambda. trackExecution reports
    // that as a failure, and the wrappers turn it into an error result.
    return trackExecution("connect", () -> connectTool.connect(params.connectionId()));
  }

  @McpTool
  @Tool(name = "list_databases", value = LIST_DATABASES_DESC)
  public String listDatabases(
      @P("List databases parameters") ListDatabasesParams params)
      throws Exception {
    // The params record is copied field by field into the helper's request type, and the record's
    // Boolean component can hold null.
    return trackExecution(
        "list_databases",
        () ->
            listDatabasesTool.listDatabases(
                new ListDatabasesRequest(params.connectionId(), params.includeCollectionCounts())));
  }

  @McpTool
  @Tool(name = "list_collections", value = LIST_COLLECTIONS_DESC)
  public String listCollections(
      @P("List collections parameters") ListCollectionsParams params)
      throws Exception {
    return trackExecution(
        "list_collections",
        () ->
            listCollectionsTool.listCollections(
                new ListCollectionsRequest(
                    params.connectionId(), params.database(), params.includeStats())));
  }

  @McpTool
  @Tool(name = "list_indexes", value = LIST_INDEXES_DESC)
  public String listIndexes(@P("List indexes parameters") ListIndexesParams params)
      throws Exception {
    return trackExecution(
        "list_indexes",
        () ->
            listIndexesTool.listIndexes(
                new NamespaceRequest(params.connectionId(), params.database(), params.collection())));
  }

  @AiHelperTool
  @Tool(name = "list_search_indexes", value = LIST_SEARCH_INDEXES_DESC)
  public String listSearchIndexes(
      @P("List search indexes parameters") ListIndexesParams params)
      throws Exception {
    // Unlike list_indexes, which builds a NamespaceRequest, this hands the params record over as
    // is.
    return trackExecution(
        "list_search_indexes", () -> listSearchIndexesTool.listSearchIndexes(params));
  }

  @AiHelperTool
  @Tool(name = "get_search_indexes_help", value = GET_SEARCH_INDEXES_HELP_DESC)
  public String getSearchIndexesHelp() throws Exception {
    // The SEARCH_INDEXES flag is read at call time and passed to the help-text builder, so the
    // returned text can differ by flag even though the public constructor also gates this tool on
    // that flag.
    return trackExecution(
        "get_search_indexes_help",
        () -> SearchHelpText.getSearchHelp(FeatureFlag.SEARCH_INDEXES.isEnabled()));
  }

  @McpTool
  @Tool(name = "find_documents", value = FIND_DOCUMENTS_DESC)
  public String findDocuments(@P("Find query parameters") FindDocumentsParams params)
      throws Exception {
    // Clamps skip to zero or more and leaves null as null. For example, -5 becomes 0 and 20 stays
    // 20. The final copy below exists because the lambda may capture only an effectively final
    // local.
    Integer integer = params.skip();
    if (integer != null) integer = Math.max(0, (int) integer);
    final Integer skip = integer;
    // Filter, sort and projection stay JSON strings at this point, and limit reaches PagingOptions
    // unchanged.
    return trackExecution(
        "find_documents",
        () ->
            queryTool.query(
                new FindDocumentsRequest(
                    params.connectionId(),
                    params.database(),
                    params.collection(),
                    new QueryOptions(params.filter(), params.sort(), params.projection()),
                    new PagingOptions(params.limit(), skip))));
  }

  @McpTool
  @Tool(name = "explain_query", value = EXPLAIN_QUERY_DESC)
  public String explainQuery(
      @P("Explain query parameters") ExplainQueryParams params) throws Exception {
    return trackExecution(
        "explain_query",
        () ->
            explainQueryTool.explainQuery(
                new ExplainQueryRequest(
                    params.connectionId(),
                    params.database(),
                    params.collection(),
                    params.filter(),
                    params.sort(),
                    params.projection())));
  }

  @McpTool
  @Tool(name = "analyze_schema", value = ANALYZE_SCHEMA_DESC)
  public String analyzeSchema(
      @P("Schema analysis parameters") AnalyzeSchemaParams params)
      throws Exception {
    // sampleSize and sampleMethod are forwarded as given, including null when the caller omitted
    // them.
    return trackExecution(
        "analyze_schema",
        () ->
            analyzeSchemaTool.runAnalysis(
                new SchemaAnalysisRequest(
                    params.connectionId(),
                    params.database(),
                    params.collection(),
                    params.sampleSize(),
                    params.sampleMethod())));
  }

  @McpTool
  @Tool(name = "get_collection_stats", value = GET_COLLECTION_STATS_DESC)
  public String getCollectionStats(
      @P("Collection stats parameters") GetCollectionStatsParams params)
      throws Exception {
    return trackExecution(
        "get_collection_stats",
        () ->
            getCollectionStatsTool.getStats(
                new CollectionStatsRequest(
                    params.connectionId(), params.database(), params.collection())));
  }

  @McpTool
  @Tool(name = "assess_collection_health", value = ASSESS_COLLECTION_HEALTH_DESC)
  public String assessCollectionHealth(
      @P("Health assessment parameters") AssessCollectionHealthParams params)
      throws Exception {
    // sampleSize is forwarded unchanged, so null or any number reaches CollectionHealthRequest.
    return trackExecution(
        "assess_collection_health",
        () ->
            assessCollectionHealthTool.assessHealth(
                new CollectionHealthRequest(
                    params.connectionId(),
                    params.database(),
                    params.collection(),
                    params.sampleSize())));
  }

  @AiHelperTool
  @Tool(name = LogCollectorTool.TOOL_NAME, value = LogCollectorTool.DESCRIPTION)
  public String collectLogs(@P("Log search parameters") LogCollectorParams params) throws Exception {
    // The handler map has already built the params through LogCollectorParams.fromMap. A direct
    // call must supply them itself.
    return trackExecution(LogCollectorTool.TOOL_NAME, () -> logCollectorTool.execute(params));
  }

  @AiHelperTool
  @Tool(name = SupportChecksTool.TOOL_NAME, value = SupportChecksTool.DESCRIPTION)
  public String runSupportChecks(@P("Support check parameters") SupportChecksTool.Params params)
      throws Exception {
    return trackExecution(SupportChecksTool.TOOL_NAME, () -> supportChecksTool.execute(params));
  }

  /**
   * Times the task and reports one telemetry event per call: success with the elapsed milliseconds
   * on return, or failure with the elapsed milliseconds when the task throws. The exception is
   * rethrown unchanged so the MCP and AI-services wrappers can turn it into an error result. For
   * example, a task that throws after 120 ms is reported as failed with duration 120 and then
   * propagates.
   */
  private String trackExecution(String toolName, ToolAction task) throws Exception {
    // This is wall-clock time, so a system clock change during the call skews the reported
    // duration.
    long startTime = System.currentTimeMillis();
    try {
      String result = task.execute();
      TelemetryReporter.INSTANCE.logAiHelperToolExecution(
          toolName, true, System.currentTimeMillis() - startTime);
      return result;
    } catch (Exception e) {
      TelemetryReporter.INSTANCE.logAiHelperToolExecution(
          toolName, false, System.currentTimeMillis() - startTime);
      throw e;
    }
  }

  /**
   * Returns the list built in the constructor, which came from Stream.toList and so cannot be
   * modified by callers.
   */
  public List getMcpToolSpecifications() {
    return mcpToolSpecifications;
  }

  /**
   * The count of MCP-exposed tools, fixed at construction.
   */
  public int getMcpToolCount() {
    return mcpToolSpecifications.size();
  }

  private List buildMcpToolSpecifications() {
    Map handlers = buildHandlerMap();
    return ToolSpecifications.toolSpecificationsFrom(this).stream()
        .filter(this::isMcpExposed)
        .map(
            spec -> {
              // Looks up the handler by the spec name, which is the name given in @Tool.
              ToolHandler handler = (ToolHandler) handlers.get(spec.name());
              if (handler == null) {
                throw new IllegalStateException(
                    "No MCP handler registered for tool: " + spec.name());
              }
              return createMcpToolSpec(spec, handler);
            })
        .toList();
  }

  private boolean isMcpExposed(ToolSpecification specification) {
    return exposedToolNames.contains(specification.name());
  }

  /**
   * Sets the flag before interrupting, so a thread woken by the interrupt already sees
   * cancelRequested and reports a cancellation instead of a failure. Calls that start afterwards
   * return at once until resetCancellation. Only AI-services threads are tracked, so MCP calls are
   * not interrupted here.
   */
  public void requestCancellation() {
    cancelRequested = true;
    Logger.info(
        "AI Helper: tool cancellation requested; interrupting {} active tool thread(s)",
        activeToolThreads.size());
    // The set is concurrent, so threads finishing during the loop cause no
    // ConcurrentModificationException.
    for (Thread thread : activeToolThreads) {
      thread.interrupt();
    }
  }

  /**
   * Must be called before the next run. Until then, every AI-services tool call returns the
   * cancelled message without executing.
   */
  public void resetCancellation() {
    cancelRequested = false;
  }

  /**
   * Reads the same volatile flag without changing it.
   */
  public boolean isCancellationRequested() {
    return cancelRequested;
  }

  /**
   * Builds a fresh map on every call, so the feature gates and the support-chat filter are
   * evaluated at that moment. Each entry pairs a new specification, carrying the original name and
   * description plus the flattened parameter schema, with an executor from wrapAiServicesHandler.
   * The LinkedHashMap keeps the reflected specification order.
   */
  public Map getAiServicesTools() {
    Map handlers = buildHandlerMap();
    List<ToolSpecification> specs =
        ToolSpecifications.toolSpecificationsFrom(this).stream()
            .filter(s -> isFeatureOn(s.name()))
            .toList();
    Map tools = new LinkedHashMap<>();
    for (ToolSpecification spec : specs) {
      // A tool the filter rejects is skipped before the handler check, so a missing handler for it
      // does not throw.
      if (!supportChatToolFilter.isToolAllowed(spec.name())) continue;
      ToolHandler handler = (ToolHandler) handlers.get(spec.name());
      if (handler == null) {
        throw new IllegalStateException("No handler registered for tool: " + spec.name());
      }
      ToolSpecification.Builder builder =
          ToolSpecification.builder().name(spec.name()).description(spec.description());
      // Parameterless tools get no parameters schema. Other tools get the record's own properties
      // at top level, which matches how the handlers read keys such as "connectionId".
      if (!hasNoProperties(spec.parameters())) {
        builder.parameters(unwrapRecordSchema(spec.parameters()));
      }
      // The executor runs the handler, which calls the public tool method, so both telemetry and
      // cancellation apply to each AI-services call.
      tools.put(builder.build(), wrapAiServicesHandler(spec.name(), handler));
    }
    return tools;
  }

  private boolean isFeatureOn(String toolName) {
    BooleanSupplier check = (BooleanSupplier) featureGatedTools.get(toolName);
    // For example, "list_connections" has no entry and is always kept, while "list_search_indexes"
    // is kept only when its supplier returns true.
    return check == null || check.getAsBoolean();
  }

  /**
   * Turns a handler into a langchain4j ToolExecutor that returns text instead of throwing, so
   * errors and cancellations reach the model as readable strings. The memory id is not used.
   */
  private ToolExecutor wrapAiServicesHandler(String toolName, ToolHandler handler) {
    return (request, ignoredMemoryId) -> {
      // Checked before the thread is registered, so no new work starts after a cancellation.
      if (cancelRequested) {
        return "Tool cancelled: " + toolName;
      }
      Thread self = Thread.currentThread();
      // Registering the current thread lets requestCancellation interrupt it while the handler is
      // blocked.
      activeToolThreads.add(self);
      try {
        // The arguments arrive as a JSON string and are parsed into a map before the handler maps
        // its keys onto a params record.
        return handler.execute(parseArguments(request.arguments()));
      } catch (InterruptedException e) {
        // Any InterruptedException is reported as a cancellation, whether or not
        // requestCancellation caused it.
        Logger.warn(e, "Tool execution cancelled: {}", toolName);
        return "Tool cancelled: " + toolName;
      } catch (Exception e) {
        // An interrupt can surface wrapped in another exception type. When the flag is set, the
        // failure is therefore reported as a cancellation rather than an error.
        if (cancelRequested) {
          Logger.warn("Tool execution cancelled mid-run: {}", toolName);
          return "Tool cancelled: " + toolName;
        }
        Logger.error(e, "Tool execution failed: {}", toolName);
        // Falls back to the exception's simple class name when it has no message, for example
        // "Error: NullPointerException".
        return "Error: "
            + (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
      } finally {
        activeToolThreads.remove(self);
        // Clear an interrupt caused by cancellation; keep any other interrupt.
        if (Thread.interrupted() && !cancelRequested) {
          Thread.currentThread().interrupt();
        }
      }
    };
  }

  /**
   * Null or blank input, and JSON that parses to null such as the literal null, all become an
   * empty immutable map, so handlers see null for every key instead of failing on the map itself.
   * JSON that is not an object, such as an array, makes Json.fromJson throw, and the caller
   * reports that as an error.
   */
  private static Map parseArguments(String json) {
    if (json == null || json.isBlank()) return Collections.emptyMap();
    Map result = Json.fromJson(json, Map.class);
    return result != null ? result : Collections.emptyMap();
  }

  /**
   * Built anew on each call. Each lambda turns the raw argument map into the matching params
   * record and calls the public tool method, so handler calls share trackExecution telemetry with
   * direct calls.
   */
  private Map buildHandlerMap() {
    Map handlers = new LinkedHashMap<>();
    // Parameterless tools ignore their arguments entirely.
    handlers.put("list_connected_tabs", (ToolHandler) args -> listConnectedTabs());
    handlers.put("list_connections", (ToolHandler) args -> listConnections());
    handlers.put(
        "connect",
        (ToolHandler)
            args -> connect(new ConnectParams(stringArg(args, "connectionId"))));
    // Booleans and integers go through ToolArgs conversion, while strings use stringArg's plain
    // cast.
    handlers.put(
        "list_databases",
        (ToolHandler)
            args ->
                listDatabases(
                    new ListDatabasesParams(
                        stringArg(args, "connectionId"),
                        ToolArgs.toBoolean(args.get("includeCollectionCounts")))));
    handlers.put(
        "list_collections",
        (ToolHandler)
            args ->
                listCollections(
                    new ListCollectionsParams(
                        stringArg(args, "connectionId"),
                        stringArg(args, "database"),
                        ToolArgs.toBoolean(args.get("includeStats")))));
    handlers.put(
        "list_indexes",
        (ToolHandler)
            args ->
                listIndexes(
                    new ListIndexesParams(
                        stringArg(args, "connectionId"),
                        stringArg(args, "database"),
                        stringArg(args, "collection"))));
    handlers.put("get_search_indexes_help", (ToolHandler) args -> getSearchIndexesHelp());
    handlers.put(
        "list_search_indexes",
        (ToolHandler)
            args ->
                listSearchIndexes(
                    new ListIndexesParams(
                        stringArg(args, "connectionId"),
                        stringArg(args, "database"),
                        stringArg(args, "collection"))));
    // The eight keys follow FindDocumentsParams' components in order. Filter, sort and projection
    // must be JSON strings: a nested JSON object fails the cast in stringArg and comes back as an
    // error.
    handlers.put(
        "find_documents",
        (ToolHandler)
            args ->
                findDocuments(
                    new FindDocumentsParams(
                        stringArg(args, "connectionId"),
                        stringArg(args, "database"),
                        stringArg(args, "collection"),
                        stringArg(args, "filter"),
                        stringArg(args, "sort"),
                        stringArg(args, "projection"),
                        ToolArgs.toInteger(args.get("limit")),
                        ToolArgs.toInteger(args.get("skip")))));
    handlers.put(
        "explain_query",
        (ToolHandler)
            args ->
                explainQuery(
                    new ExplainQueryParams(
                        stringArg(args, "connectionId"),
                        stringArg(args, "database"),
                        stringArg(args, "collection"),
                        stringArg(args, "filter"),
                        stringArg(args, "sort"),
                        stringArg(args, "projection"))));
    handlers.put(
        "analyze_schema",
        (ToolHandler)
            args ->
                analyzeSchema(
                    new AnalyzeSchemaParams(
                        stringArg(args, "connectionId"),
                        stringArg(args, "database"),
                        stringArg(args, "collection"),
                        ToolArgs.toInteger(args.get("sampleSize")),
                        stringArg(args, "sampleMethod"))));
    handlers.put(
        "get_collection_stats",
        (ToolHandler)
            args ->
                getCollectionStats(
                    new GetCollectionStatsParams(
                        stringArg(args, "connectionId"),
                        stringArg(args, "database"),
                        stringArg(args, "collection"))));
    handlers.put(
        "assess_collection_health",
        (ToolHandler)
            args ->
                assessCollectionHealth(
                    new AssessCollectionHealthParams(
                        stringArg(args, "connectionId"),
                        stringArg(args, "database"),
                        stringArg(args, "collection"),
                        ToolArgs.toInteger(args.get("sampleSize")))));

    // The two support tools build their params through their own fromMap methods instead of
    // stringArg.
    handlers.put(
        LogCollectorTool.TOOL_NAME,
        (ToolHandler) args -> collectLogs(LogCollectorParams.fromMap(args)));
    handlers.put(
        SupportChecksTool.TOOL_NAME,
        (ToolHandler) args -> runSupportChecks(SupportChecksTool.Params.fromMap(args)));

    return handlers;
  }

  /**
   * Builds the MCP tool from the reflected name and description plus a converted input schema, and
   * attaches a call handler from wrapHandler.
   */
  private McpServerFeatures.SyncToolSpecification createMcpToolSpec(
      ToolSpecification spec, ToolHandler handler) {
    McpSchema.Tool mcpTool =
        McpSchema.Tool.builder()
            .name(spec.name())
            .description(spec.description())
            .inputSchema(convertSchema(spec.parameters()))
            .build();
    return new McpServerFeatures.SyncToolSpecification(
        mcpTool, null, wrapHandler(spec.name(), handler));
  }

  private static McpSchema.JsonSchema convertSchema(JsonObjectSchema schema) {
    // A parameterless tool still gets an "object" schema with empty properties and an empty
    // required list, so clients always receive an input schema.
    if (hasNoProperties(schema)) {
      return new McpSchema.JsonSchema(
          "object", Collections.emptyMap(), Collections.emptyList(), false, null, null);
    }

    // Single-record tools are flattened first. For example, list_indexes exposes connectionId,
    // database and collection at top level.
    return convertFlatSchema(unwrapRecordSchema(schema));
  }

  private static boolean hasNoProperties(JsonObjectSchema schema) {
    return schema == null || schema.properties() == null || schema.properties().isEmpty();
  }

  // A single record parameter appears as "arg0"; its own properties are exposed instead.
  private static JsonObjectSchema unwrapRecordSchema(JsonObjectSchema schema) {
    // Only a schema with exactly one property can be a wrapped record.
    if (schema.properties().size() != 1) return schema;
    Object arg0 = schema.properties().get("arg0");
    // A lone property that is not an object schema, such as a single string parameter, leaves the
    // schema unchanged.
    if (arg0 instanceof JsonObjectSchema) {
      return (JsonObjectSchema) arg0;
    }
    return schema;
  }

  /**
   * Converts each property independently and keeps declaration order through the LinkedHashMap.
   * The false argument marks additional properties as not allowed.
   */
  private static McpSchema.JsonSchema convertFlatSchema(JsonObjectSchema schema) {
    Map properties = new LinkedHashMap<>();
    for (Map.Entry<String, JsonSchemaElement> entry : schema.properties().entrySet()) {
      properties.put(entry.getKey(), convertProperty(entry.getValue()));
    }
    // A schema without a required list yields an empty one, which declares every property
    // optional.
    List required = schema.required() != null ? schema.required() : Collections.emptyList();
    return new McpSchema.JsonSchema("object", properties, required, false, null, null);
  }

  /**
   * Maps langchain4j element types onto plain JSON Schema type names and keeps only the
   * description. Any other element, such as an object or array, falls back to "string" with no
   * description.
   */
  private static Map convertProperty(JsonSchemaElement prop) {
    if (prop instanceof JsonEnumSchema) {
      JsonEnumSchema enumSchema = (JsonEnumSchema) prop;
      Map map = buildProp("string", enumSchema.description());
      // Copies the allowed values under the "enum" key next to the string type.
      map.put("enum", enumSchema.enumValues());
      return map;
    }
    if (prop instanceof JsonStringSchema) {
      return buildProp("string", ((JsonStringSchema) prop).description());
    }
    if (prop instanceof JsonIntegerSchema) {
      return buildProp("integer", ((JsonIntegerSchema) prop).description());
    }
    if (prop instanceof JsonBooleanSchema) {
      return buildProp("boolean", ((JsonBooleanSchema) prop).description());
    }
    if (prop instanceof JsonNumberSchema) {
      return buildProp("number", ((JsonNumberSchema) prop).description());
    }
    return buildProp("string", null);
  }

  private static Map buildProp(String type, String description) {
    Map map = new LinkedHashMap<>();
    map.put("type", type);
    // When there is no description, the key is left out rather than written as null.
    if (description != null) {
      map.put("description", description);
    }
    return map;
  }

  private static BiFunction<McpSyncServerExchange, McpSchema.CallToolRequest, McpSchema.CallToolResult>
      wrapHandler(String toolName, ToolHandler handler) {
    // Unlike the AI-services wrapper, this has no cancellation check or thread tracking, so every
    // call runs. Failures come back as results flagged as errors (the second argument true) rather
    // than thrown.
    return (exchange, request) -> {
      try {
        // MCP requests may omit arguments, and the empty map lets every stringArg return null.
        Map args = request.arguments() != null ? request.arguments() : Collections.emptyMap();
        String result = handler.execute(args);
        return new McpSchema.CallToolResult(result, false);
      } catch (InterruptedException e) {
        // Restores the interrupt flag, which was cleared when the exception was thrown, so code
        // further up the calling thread can still see it.
        Thread.currentThread().interrupt();
        Logger.error(e, "Tool execution interrupted: {}", toolName);
        return new McpSchema.CallToolResult("Tool interrupted: " + toolName, true);
      } catch (Exception e) {
        Logger.error(e, "Tool execution failed: {}", toolName);
        // Uses the same fallback as the AI-services path, for example "Error:
        // IllegalStateException" for an exception without a message.
        String message =
            e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
        return new McpSchema.CallToolResult("Error: " + message, true);
      }
    };
  }

  private static String stringArg(Map args, String key) {
    // A missing key gives null. A non-string value such as a number throws ClassCastException,
    // which the wrappers report as an error.
    return (String) args.get(key);
  }

  public record AnalyzeSchemaParams(
          @Description("UUID of the MongoDB connection (from list_connections)") String connectionId,
          @Description("Name of the database (e.g. \"sample_mflix\")") String database,
          @Description("Name of the collection (e.g. \"movies\")") String collection,
          @JsonProperty(required = false)
          @Description("Documents to sample (10-10000). Default: 1000") Integer sampleSize,
          @JsonProperty(required = false)
          @Description("Sampling method: random, first, last, or all. Default: random") String sampleMethod)
          implements ToolParams {
  }

  /**
   * This class forwards sampleSize unchanged, whether it is null or any number.
   */
  public record AssessCollectionHealthParams(
          @Description("UUID of the MongoDB connection (from list_connections)") String connectionId,
          @Description("Name of the database (e.g. \"sample_mflix\")") String database,
          @Description("Name of the collection (e.g. \"movies\")") String collection,
          @JsonProperty(required = false)
          @Description("Documents to sample for schema analysis (max 1000). Default: 100") Integer sampleSize)
          implements ToolParams {
  }

  /**
   * After flattening, the connect schema has this single property, connectionId.
   */
  public record ConnectParams(
          @Description("UUID of the MongoDB connection to open (from list_connections)") String connectionId)
          implements ToolParams {
  }

  public record ExplainQueryParams(
          @Description("UUID of the MongoDB connection (from list_connections)") String connectionId,
          @Description("Name of the database (e.g. \"sample_mflix\")") String database,
          @Description("Name of the collection (e.g. \"movies\")") String collection,
          @JsonProperty(required = false)
          @Description("Query filter as JSON. Example: {\"status\": \"active\"}") String filter,
          @JsonProperty(required = false)
          @Description("Sort as JSON. Example: {\"createdAt\": -1}") String sort,
          @JsonProperty(required = false)
          @Description("Projection as JSON. Example: {\"name\": 1, \"_id\": 0}") String projection)
          implements ToolParams {
  }

  /**
   * The find_documents handler reads its keys in this component order. skip is the only component
   * adjusted, clamped at zero, before the query runs.
   */
  public record FindDocumentsParams(
          @Description("UUID of the MongoDB connection (from list_connections)") String connectionId,
          @Description("Name of the database (e.g. \"sample_mflix\")") String database,
          @Description("Name of the collection (e.g. \"movies\")") String collection,
          @JsonProperty(required = false)
          @Description("Query filter as JSON. Examples: {\"status\": \"active\"}, {\"year\": {\"$gte\": 2000}}") String filter,
          @JsonProperty(required = false)
          @Description("Sort as JSON. Example: {\"createdAt\": -1}") String sort,
          @JsonProperty(required = false)
          @Description("Projection as JSON. Example: {\"name\": 1, \"_id\": 0}") String projection,
          @JsonProperty(required = false)
          @Description("Max documents to return (1-50). Default: 50") Integer limit,
          @JsonProperty(required = false)
          @Description("Documents to skip for pagination. Default: 0") Integer skip)
          implements ToolParams {
  }

  public record GetCollectionStatsParams(
          @Description("UUID of the MongoDB connection (from list_connections)") String connectionId,
          @Description("Name of the database (e.g. \"sample_mflix\")") String database,
          @Description("Name of the collection (e.g. \"movies\")") String collection)
          implements ToolParams {
  }

  public record ListCollectionsParams(
          @Description("UUID of the MongoDB connection (from list_connections)") String connectionId,
          @Description("Name of the database (e.g. \"sample_mflix\")") String database,
          @JsonProperty(required = false)
          @Description("If true, includes document count, size, and index count. Default: false") Boolean includeStats)
          implements ToolParams {
  }

  /**
   * includeCollectionCounts becomes the second argument of ListDatabasesRequest.
   */
  public record ListDatabasesParams(
          @Description("UUID of the MongoDB connection (from list_connections)") String connectionId,
          @JsonProperty(required = false)
          @Description("If true, includes collection counts per database. Default: false") Boolean includeCollectionCounts)
          implements ToolParams {
  }

  /**
   * Both list_indexes and list_search_indexes use this record, so changing a component changes
   * both tools' schemas.
   */
  public record ListIndexesParams(
          @Description("UUID of the MongoDB connection (from list_connections)") String connectionId,
          @Description("Name of the database (e.g. \"sample_mflix\")") String database,
          @Description("Name of the collection (e.g. \"movies\")") String collection)
          implements ToolParams {
  }

}
