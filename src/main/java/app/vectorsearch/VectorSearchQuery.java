package app.vectorsearch;

import java.util.List;

import org.bson.Document;

/**
 * A query against a Vector Search index: text semantically searched against a single path.
 *
 * <p>Generates raw MongoDB aggregation pipeline:
 * <pre>
 * [
 *   { "$vectorSearch": { "index": "...", "path": "...", "query": { "text": "..." }, "numCandidates": 100, "limit": 10 } },
 *   { "$addFields": { "_vectorSearchScore": { "$meta": "vectorSearchScore" } } }
 * ]
 * </pre>
 *
 * <p>The path is used as-is, so it must name a field that the index types as {@code autoEmbed}.
 *
 * <p>Thread-safe: all fields are immutable.
 */
public final class VectorSearchQuery {

    // Number of candidates the server considers before returning the top {@link #LIMIT}.
    private static final int NUM_CANDIDATES = 100;

    // Default number of results a search returns.
    private static final int LIMIT = 10;

    private final String index;
    private final String path;
    private final String text;

    /**
     * Create a new full text vector search query.
     *
     * @param index the name of the vector index this query searches
     * @param path the indexed field to search. Use the helper {@link VectorSearchIndexEntry#getAutoEmbedPaths}
     *             to retrieve autoEmbed paths
     * @param text the free text to search for
     *
     */
    public VectorSearchQuery(final String index, final String path, final String text) {
        this.index = index;
        this.path = path;
        // Only the text is trimmed. A null text throws here, while index and path are kept exactly
        // as given.
        this.text = text.trim();
    }

    /**
     * Gets the index.
     *
     * @return the index
     */
    public String getIndex() {
        return index;
    }

    /**
     * Gets the path.
     *
     * @return the path
     */
    public String getPath() {
        return path;
    }

    /**
     * Gets the text.
     *
     * @return the text
     */
    public String getText() {
        return text;
    }

    /**
     * Raw aggregation pipeline: the {@code $vectorSearch} stage followed by an
     * {@code $addFields} stage that exposes the relevance score as {@code _vectorSearchScore}.
     *
     * @return the pipeline stages, ready to run as an aggregation
     */
    public List<Document> toPipeline() {
        return toPipelineWithFilter(null);
    }

    /**
     * Raw aggregation pipeline as {@link #toPipeline()}, with an optional filter. It applies the same optional filter in the
     * {@code $vectorSearch} stage, plus the {@code $addFields} stage that exposes the relevance score as
     * {@code _vectorSearchScore}.
     *
     * @param filter the filter document, or {@code null} to search without narrowing the corpus
     * @return the pipeline stages, ready to run as an aggregation
     */
    public List<Document> toPipelineWithFilter(final Document filter) {
        final Document scoreMeta = new Document("$meta", "vectorSearchScore");
        final Document addFields = new Document("_vectorSearchScore", scoreMeta);
        // The score stage must follow $vectorSearch, because its $meta reads the score that stage
        // produces. The returned list is immutable.
        return List.of(buildStage(filter), new Document("$addFields", addFields));
    }

    /**
     * The {@code $vectorSearch} stage as a standalone document.
     *
     * @return the aggregation pipeline stage
     */
    public Document toStage() {
        // Same as buildStage with no filter. The filter key is left out entirely.
        return buildStage(null);
    }

    /**
     * The {@code $vectorSearch} stage with the given optional filter.
     *
     * @param filter when not null, the filter document.
     * @return the aggregation pipeline stage
     */
    public Document buildStage(final Document filter) {
        // numCandidates (100) and limit (10) are fixed, and the limit never exceeds the
        // candidates. The append order sets the key order of the stage.
        final Document stage = new Document("index", index)
                .append("path", path)
                .append("query", new Document("text", text))
                .append("numCandidates", NUM_CANDIDATES)
                .append("limit", LIMIT);
        // Without a filter the key is omitted rather than set to null.
        if (null != filter) {
            stage.append("filter", filter);
        }
        return new Document("$vectorSearch", stage);
    }
}
