/*
 * Lifecycle states that McpServerManager publishes through its status property.
 */
package t3.mcp.server;

public enum McpServerState {
    STOPPED,
    STARTING,
    RUNNING,
    STOPPING,
    ERROR
}
