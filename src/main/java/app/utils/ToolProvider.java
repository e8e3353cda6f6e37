package app.utils;

/**
 * Implemented by the classes that offer tools to the AI helper and to MCP clients; it declares
 * nothing.
 */
public interface ToolProvider {
}
