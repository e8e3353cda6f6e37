package t3.mcp.mongo;

/**
 * Server-side time limit of a query, in seconds.
 */
public record Timeout(long seconds) {
}
