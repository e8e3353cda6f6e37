package app.utils;

/**
 * Implemented by the argument records of the AI helper and MCP tools; it declares nothing.
 */
public interface ToolParams {
}
