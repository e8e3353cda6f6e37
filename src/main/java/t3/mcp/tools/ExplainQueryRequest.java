package t3.mcp.tools;

/**
 * Arguments of explain_query; filter, sort and projection are raw JSON text or null.
 */
record ExplainQueryRequest(String connectionId, String database, String collection, String filter, String sort,
                           String projection) {
}
