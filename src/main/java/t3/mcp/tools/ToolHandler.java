package t3.mcp.tools;

import java.util.Map;

/**
 * Runs one tool from its loosely typed JSON arguments and returns the text result.
 */
@FunctionalInterface
interface ToolHandler {
    /**
     * args is a raw Map of the JSON arguments; any exception is left to the caller.
     */
    String execute(Map args) throws Exception;
}
