package t3.mcp.connection;

/**
 * Outcome of an open-connection request, with the message shown to the MCP client.
 */
public record ConnectResult(boolean success, String message) {
}
