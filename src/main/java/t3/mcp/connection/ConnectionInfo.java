package t3.mcp.connection;

import java.util.UUID;

/**
 * One saved connection as the MCP tools list it: its id, name, whether it is open in the
 * connection tree, and the masked server address.
 */
public record ConnectionInfo(UUID connectionId, String name, boolean connected, String serverAddress) {
}
