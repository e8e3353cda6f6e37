package t3.mcp.tools;

import com.fasterxml.jackson.annotation.JsonProperty;

import dev.langchain4j.model.output.structured.Description;

import app.utils.ToolParams;

/**
 * All three JSON parts are optional strings; a missing part stays null.
 */
public record Studio3TToolService$ExplainQueryParams(
        @Description("UUID of the MongoDB connection (from list_connections)") String connectionId,
        @Description("Name of the database (e.g. \"sample_mflix\")") String database,
        @Description("Name of the collection (e.g. \"movies\")") String collection,
        @JsonProperty(required = false)
        @Description("Query filter as JSON. Example: {\"status\": \"active\"}") String filter,
        @JsonProperty(required = false)
        @Description("Sort as JSON. Example: {\"createdAt\": -1}") String sort,
        @JsonProperty(required = false)
        @Description("Projection as JSON. Example: {\"name\": 1, \"_id\": 0}") String projection)
        implements ToolParams {
}
