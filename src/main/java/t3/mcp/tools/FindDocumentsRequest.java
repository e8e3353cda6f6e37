package t3.mcp.tools;

/**
 * Arguments of find_documents, with the query parts and paging still as given.
 */
record FindDocumentsRequest(String connectionId, String database, String collection, QueryOptions query,
                            PagingOptions paging) {
}
