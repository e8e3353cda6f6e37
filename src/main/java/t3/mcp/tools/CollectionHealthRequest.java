/*
 * Arguments for a collection health check; sampleSize may be null.
 */
package t3.mcp.tools;

record CollectionHealthRequest(String connectionId,
                               String database,
                               String collection,
                               Integer sampleSize) {
}
