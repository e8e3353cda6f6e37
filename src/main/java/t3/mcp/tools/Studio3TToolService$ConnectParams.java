package t3.mcp.tools;

import dev.langchain4j.model.output.structured.Description;

import app.utils.ToolParams;

/**
 * The id comes from list_connections and is the only argument.
 */
public record Studio3TToolService$ConnectParams(
        @Description("UUID of the MongoDB connection to open (from list_connections)") String connectionId)
        implements ToolParams {
}
