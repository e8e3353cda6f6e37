package t3.mcp.tools;

import dev.langchain4j.model.output.structured.Description;

import app.utils.ToolParams;

/**
 * All three fields are required, since none is marked with required = false.
 */
public record Studio3TToolService$GetCollectionStatsParams(
        @Description("UUID of the MongoDB connection (from list_connections)") String connectionId,
        @Description("Name of the database (e.g. \"sample_mflix\")") String database,
        @Description("Name of the collection (e.g. \"movies\")") String collection)
        implements ToolParams {
}
