package t3.mcp.tools;

/**
 * Request arguments for listing databases on an authorized connection.
 *
 * @param connectionId target connection id
 * @param includeCollectionCounts whether each database should include its collection count
 */
record ListDatabasesRequest(String connectionId, Boolean includeCollectionCounts) {
}
