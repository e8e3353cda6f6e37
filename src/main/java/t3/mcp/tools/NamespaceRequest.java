/*
 * Groups a connection id with a database and a collection name.
 */
package t3.mcp.tools;

record NamespaceRequest(String connectionId, String database, String collection) {
}
