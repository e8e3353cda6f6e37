package t3.mcp.tools;

import com.fasterxml.jackson.annotation.JsonProperty;

import dev.langchain4j.model.output.structured.Description;

import app.utils.ToolParams;

/**
 * The descriptions are what the model reads; ranges and defaults stated there are enforced by the
 * tool, not by this record.
 */
public record Studio3TToolService$AnalyzeSchemaParams(
        @Description("UUID of the MongoDB connection (from list_connections)") String connectionId,
        @Description("Name of the database (e.g. \"sample_mflix\")") String database,
        @Description("Name of the collection (e.g. \"movies\")") String collection,
        @JsonProperty(required = false)
        @Description("Documents to sample (10-10000). Default: 1000") Integer sampleSize,
        @JsonProperty(required = false)
        @Description("Sampling method: random, first, last, or all. Default: random") String sampleMethod)
        implements ToolParams {
}
