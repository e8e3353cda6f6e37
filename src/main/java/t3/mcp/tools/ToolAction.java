package t3.mcp.tools;

/**
 * MCP operation that returns a JSON or text response.
 */
@FunctionalInterface
interface ToolAction {
    /**
     * Callers must handle any exception, checked or not, thrown by an operation.
     */
    String execute() throws Exception;
}
