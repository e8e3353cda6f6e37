package app.vectorsearch;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.List;
import java.util.Optional;

import org.bson.Document;
import org.bson.json.JsonWriterSettings;
import org.pmw.tinylog.Logger;

import t3.searchindex.IndexStatus;
import t3.mcp.mongo.JsonMapper;

/**
 * A Vector Search index read from the index document the server returned.
 *
 * <p>The details are kept as they were given: the index document is carried verbatim as JSON,
 * already pretty-printed, and the index's latest definition, when present, is carried alongside it.
 *
 * <p>The Search API status fields are kept as {@link SearchIndexStatus} and exposed through
 * typed getters.
 *
 * <p>Immutable after construction.
 */
public final class VectorSearchIndexEntry {

    /**
     * Shared by both JSON renderings; the built settings are immutable.
     */
    private static final JsonWriterSettings PRETTY_JSON_SETTINGS = JsonWriterSettings.builder()
            .indent(true)
            .build();

    private final SearchIndexStatus indexStatus;

    /**
     * The index document, rendered as pretty-printed JSON.
     */
    private final String definitionJson;

    /**
     * The index's latest definition, rendered as pretty-printed JSON, or empty when the
     * document has none.
     */
    private final String latestDefinitionJson;

    /**
     * Index issue details collected from the index document.
     */
    private final List<IndexIssue> extraDetails;

    private VectorSearchIndexEntry(
            final SearchIndexStatus indexStatus,
            final String definitionJson,
            final String latestDefinitionJson,
            final List<IndexIssue> extraDetails
    ) {
        this.indexStatus = indexStatus;
        this.definitionJson = definitionJson;
        this.latestDefinitionJson = latestDefinitionJson;
        this.extraDetails = extraDetails;
    }

    /**
     * Builds an entry from the index document the server returned.
     *
     * @param indexStatus the index document
     * @return the staged entry
     */
    public static VectorSearchIndexEntry fromDocument(Document indexStatus) throws JsonProcessingException {
        final var indexInfo = readInfo(indexStatus);
        // Issues are collected from the original document, including statusDetail, even when
        // readInfo had to drop it.
        return new VectorSearchIndexEntry(indexInfo, indexStatus.toJson(PRETTY_JSON_SETTINGS)
                , extractLatestDefinitionJson(indexStatus), indexInfo.collectIssues(indexStatus));
    }

    /**
     * Reads the status of the index document, retrying without its {@code statusDetail} when that
     * part cannot be read.
     */
    public static SearchIndexStatus readInfo(final Document indexStatus) throws JsonProcessingException {
        try {
            return JsonMapper.mapper().readValue(indexStatus.toJson(), SearchIndexStatus.class);
        } catch (JsonProcessingException ex) {
            Logger.warn(ex, "Could not read status details of search index {0}, reading it without them"
                    , indexStatus.get("name"));
            // A shallow copy, so removing statusDetail leaves the caller's document untouched.
            final var payload = new Document(indexStatus);
            payload.remove("statusDetail");
            // A second failure is not caught and propagates to the caller.
            return JsonMapper.mapper().readValue(payload.toJson(), SearchIndexStatus.class);
        }
    }

    private static String extractLatestDefinitionJson(final Document indexStatus) {
        final Object latestDefinition = indexStatus.get("latestDefinition");
        // A latestDefinition that is not a document is treated as absent and gives the empty
        // string.
        return latestDefinition instanceof final Document latestDefinitionDocument
                ? latestDefinitionDocument.toJson(PRETTY_JSON_SETTINGS)
                : "";
    }

    /**
     * An index is a Vector Search one when its document carries {@code type: "vectorSearch"}.
     *
     * @param indexStatus the index document to check
     * @return {@code true} when the document describes a Vector Search index
     */
    public static boolean isVectorSearchIndex(Document indexStatus) {
        // Accepts null, and only the exact string "vectorSearch" matches.
        return null != indexStatus && "vectorSearch".equals(indexStatus.get("type"));
    }

    // Public api

    public String getName() {
        return indexStatus.getName();
    }

    /**
     * The index type the server reports.
     *
     * @return the reported index type
     */
    public String getIndexType() {
        return indexStatus.getType();
    }

    public IndexStatus getStatus() {
        return IndexStatus.fromServerValue(indexStatus.getStatus());
    }


    public String getStatusDisplayName() {
        return getStatus().getDisplayName();
    }

    public boolean isQueryable() {
        return indexStatus.isQueryable();
    }

    public String getMessage() {
        return indexStatus.getMessage();
    }

    // Vector fields.

    public String getPath() {
        // Optional.map turns a null path into empty, so a missing field and a null value both give
        // the "Not found" string, never null.
        return findVectorField().map(f -> f.getPath()).orElse("Not found");
    }

    /**
     * The kind of the index' vector field, as reported by the server.
     *
     * <p>A Vector Search index carries either an auto-embed field ({@code type:
     * autoEmbed}) or a plain vector field ({@code type: vector}).
     *
     * @return the vector field type, or {@code Not found} when the index has no
     *     vector field
     */
    public String getType() {
        return findVectorField().map(f -> f.getType()).orElse("Not found");
    }

    public String getModel() {
        return this.findVectorField().map(f -> f.getModel()).orElse("Not found");
    }

    public String getDimensions() {
        return this.findVectorField()
                .map(f -> f.getNumDimensions())
                .map(String::valueOf)
                .orElse("Not found");
    }

    public String getSimilarity() {
        return this.findVectorField().map(f -> f.getSimilarity()).orElse("Not found");
    }

    public String getQuantization() {
        return this.findVectorField().map(f -> f.getQuantization()).orElse("Not found");
    }

    // Json accesors.

    public String getDefinitionJson() {
        return definitionJson;
    }

    public String getLatestDefinitionJson() {
        return latestDefinitionJson;
    }

    public boolean hasLatestDefinition() {
        // The empty string marks absence. A real definition always renders as at least "{}".
        return !latestDefinitionJson.isEmpty();
    }

    /**
     * The index's latest definition as a document, empty when the index has none.
     *
     * @return the recorded definition, when there is one
     */
    public Optional<Document> getLatestDefinition() {
        // Parsed again on every call, so each caller gets its own Document and cannot change this
        // entry.
        return hasLatestDefinition() ? Optional.of(Document.parse(latestDefinitionJson)) : Optional.empty();
    }

    public List<ReplicaIndexStatus> getStatusDetails() {
        return indexStatus.getStatusDetails();
    }

    /**
     * The issue details collected from the index document.
     *
     * @return the extra details
     */
    public List<IndexIssue> getExtraDetails() {
        return extraDetails;
    }

    /**
     * All the fields the server reported for the index.
     *
     * @return the search fields
     */
    public List<SearchField> getFields() {
        return indexStatus.getFields();
    }

    // Field accessor, filters the list of all fields in this index with the data needed in the UI.

    /**
     * The paths the index embeds, the inputs a semantic search is run against.
     *
     * @return the embedded paths, in the server's order
     */
    public List<String> getAutoEmbedPaths() {
        return getPathsOfType("autoEmbed");
    }

    /**
     * The paths the index filters on.
     *
     * @return the filter paths, in the server's order
     */
    public List<String> getFilterPaths() {
        return getPathsOfType("filter");
    }

    private List<String> getPathsOfType(final String type) {
        return getFields().stream()
                .filter(field -> type.equals(field.getType()))
                .map(SearchField::getPath)
                .filter(path -> null != path && !path.isBlank())
                .toList();
    }

    /**
     * Whether the index can be tested now: the server reports it queryable and it embeds at least
     * one path.
     *
     * @return {@code true} when text search itself is available
     */
    public boolean isEmbeddingReady() {
        // Both conditions are needed: a queryable index with no autoEmbed path has nothing to
        // search text against.
        return isQueryable() && !getAutoEmbedPaths().isEmpty();
    }

    private Optional<SearchField> findVectorField() {
        // The first vector or autoEmbed field in server order wins; any later ones are never shown
        // by the single-field getters.
        return indexStatus.getFields().stream()
                .filter(field -> "vector".equals(field.getType()) || "autoEmbed".equals(field.getType()))
                .findFirst();
    }
}
