/*
 * Arguments for listing a database's collections; a null includeStats means false.
 */
package t3.mcp.tools;

record ListCollectionsRequest(String connectionId, String database, Boolean includeStats) {
}
