package t3.mcp.tools;

import com.fasterxml.jackson.annotation.JsonProperty;

import dev.langchain4j.model.output.structured.Description;

import app.utils.ToolParams;

/**
 * Stats cost one query per collection, which is why they are opt-in.
 */
public record Studio3TToolService$ListCollectionsParams(
        @Description("UUID of the MongoDB connection (from list_connections)") String connectionId,
        @Description("Name of the database (e.g. \"sample_mflix\")") String database,
        @JsonProperty(required = false)
        @Description("If true, includes document count, size, and index count. Default: false") Boolean includeStats)
        implements ToolParams {
}
