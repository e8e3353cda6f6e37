package t3.mcp.tools;

/**
 * Request arguments for getting MongoDB collection statistics.
 *
 * @param connectionId target connection id
 * @param database target database name
 * @param collection target collection name
 */
record CollectionStatsRequest(String connectionId, String database, String collection) {
}
