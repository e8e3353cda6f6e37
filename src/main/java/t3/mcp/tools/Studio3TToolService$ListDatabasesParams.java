package t3.mcp.tools;

import com.fasterxml.jackson.annotation.JsonProperty;

import dev.langchain4j.model.output.structured.Description;

import app.utils.ToolParams;

/**
 * Counts are opt-in; a null value means no counts.
 */
public record Studio3TToolService$ListDatabasesParams(
        @Description("UUID of the MongoDB connection (from list_connections)") String connectionId,
        @JsonProperty(required = false)
        @Description("If true, includes collection counts per database. Default: false") Boolean includeCollectionCounts)
        implements ToolParams {
}
