/*
 * Arguments for a schema analysis: a namespace, plus an optional sample size and sampling method
 * name.
 */
package t3.mcp.tools;

record SchemaAnalysisRequest(String connectionId,
                             String database,
                             String collection,
                             Integer sampleSize,
                             String sampleMethod) {
}
