package t3.mcp.tools;

import com.fasterxml.jackson.annotation.JsonProperty;

import dev.langchain4j.model.output.structured.Description;

import app.utils.ToolParams;

/**
 * The limit of 1 to 50 and skip default of 0 are stated for the model; this record does no
 * checking itself.
 */
public record Studio3TToolService$FindDocumentsParams(
        @Description("UUID of the MongoDB connection (from list_connections)") String connectionId,
        @Description("Name of the database (e.g. \"sample_mflix\")") String database,
        @Description("Name of the collection (e.g. \"movies\")") String collection,
        @JsonProperty(required = false)
        @Description("Query filter as JSON. Examples: {\"status\": \"active\"}, {\"year\": {\"$gte\": 2000}}") String filter,
        @JsonProperty(required = false)
        @Description("Sort as JSON. Example: {\"createdAt\": -1}") String sort,
        @JsonProperty(required = false)
        @Description("Projection as JSON. Example: {\"name\": 1, \"_id\": 0}") String projection,
        @JsonProperty(required = false)
        @Description("Max documents to return (1-50). Default: 50") Integer limit,
        @JsonProperty(required = false)
        @Description("Documents to skip for pagination. Default: 0") Integer skip)
        implements ToolParams {
}
