package t3.mcp.tools;

import com.fasterxml.jackson.annotation.JsonProperty;

import dev.langchain4j.model.output.structured.Description;

import app.utils.ToolParams;

/**
 * The description's limit of 1000 and default of 100 match CollectionHealthTool's clamping.
 */
public record Studio3TToolService$AssessCollectionHealthParams(
        @Description("UUID of the MongoDB connection (from list_connections)") String connectionId,
        @Description("Name of the database (e.g. \"sample_mflix\")") String database,
        @Description("Name of the collection (e.g. \"movies\")") String collection,
        @JsonProperty(required = false)
        @Description("Documents to sample for schema analysis (max 1000). Default: 100") Integer sampleSize)
        implements ToolParams {
}
