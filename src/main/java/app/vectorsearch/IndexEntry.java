package app.vectorsearch;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bson.Document;

/**
 * A query template the app offers for a Vector Search index: a name, a short description, and a
 * builder for its aggregation pipeline from the index's field paths.
 *
 * <p>The builder reads the auto-embed paths and the filter paths. When there are too few of them,
 * placeholders fill in, so the entry still reads as a query template instead of failing.
 *
 * <p>Thread-safe: every entry is stateless.
 */
public enum IndexEntry {
    FILTER("Filter", "Vector search pre-filtered on one indexed filter field; replace \"value\" with your own")
    , COMPOUND_FILTER("Compound filter"
            , "Pre-filters with a range on one filter field and a list of values on another; "
            + "replace the example values")
    , RANK_FUSION("Search several fields ($rankFusion)"
            , "Searches every autoEmbed field and fuses the results with $rankFusion. "
            + "Requires a server that supports $rankFusion");

    /**
     * The prefix of the placeholder names used when there are too few filter fields.
     */
    private static final String FILTER_PLACEHOLDER = "yourFilterField";

    /**
     * The prefix of the placeholder names used when there are too few auto-embed fields.
     */
    private static final String EMBEDDED_PLACEHOLDER = "yourEmbeddedField";

    /**
     * The minimum number of filter fields the filter entries reference.
     */
    private static final int MIN_FILTER_FIELDS = 2;

    /**
     * The minimum number of auto-embed fields the {@code $rankFusion} entry references.
     */
    private static final int MIN_RANK_FUSION_FIELDS = 2;

    /**
     * A short name for the entry, shown to the user.
     */
    private final String name;

    /**
     * Create a query entry
     *
     * @param name        a short name for the entry, shown to the user
     * @param description a short description of the entry, shown to the user
     */
    IndexEntry(final String name, final String description) {
        this.name = name;
        this.description = description;
    }

    /**
     * Gets the name.
     *
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Gets the description.
     *
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * Builds the entry's pipeline from the field names reported by the index spec.
     *
     * @param query         the query whose index and text seed the pipeline
     * @param embeddedNames the index' autoEmbed field paths reported by the index spec
     * @param filterNames   the index' filter paths reported by the index spec
     * @return the pipeline stages
     */
    public List<Document> build(final VectorSearchQuery query, final List<String> embeddedNames
            , final List<String> filterNames) {
        // Stabilize the filter fields: an absent list is the empty list, and fewer than two names
        // are padded with placeholders, so a blank index still yields two distinct names, never a
        // single one repeated (same concept applied to embedded path names).
        final List<String> filterFields = getPaddedNames(filterNames, MIN_FILTER_FIELDS, FILTER_PLACEHOLDER);
        return switch (this) {
            // Only the first filter name is used. Padding guarantees that index 0 exists.
            case FILTER -> filtered(query, new Document(filterFields.get(0), new Document("$eq", "value")));
            case COMPOUND_FILTER -> {
                // A range over one field and an in-set over another, combined with $and. The
                // values are illustrative; the user replaces them.
                final Document filter = new Document("$and", List.of(
                        new Document(filterFields.get(0), new Document("$gte", 0).append("$lte", 100))
                        , new Document(filterFields.get(1), new Document("$in", List.of("value1", "value2")))));
                // Padding to two guarantees that filterFields.get(1) exists and differs from
                // get(0).
                yield filtered(query, filter);
            }
            // Only this entry pads the embedded paths; the filter entries search the query's own
            // path.
            case RANK_FUSION -> rankFusion(query
                    , getPaddedNames(embeddedNames, MIN_RANK_FUSION_FIELDS, EMBEDDED_PLACEHOLDER));
        };
    }

    /**
     * The query as a filtered vector search on the given filter, searching as given when its path
     * is not blank, and otherwise substituting a placeholder embedded path so the pipeline still
     * carries the user's text.
     *
     * @param query  the query supplying the index and text
     * @param filter the filter documents
     * @return the pipeline stages
     */
    private static List<Document> filtered(final VectorSearchQuery query, final Document filter) {
        // "yourEmbeddedField1" matches the first name getPaddedNames would generate for an empty
        // embedded list. Rebuilding the query keeps its index and text.
        final VectorSearchQuery base = query.getPath().isBlank()
                ? new VectorSearchQuery(query.getIndex(), EMBEDDED_PLACEHOLDER + 1
                , query.getText()) : query;
        return base.toPipelineWithFilter(filter);
    }

    /**
     * The list padded with generated names until it carries the given size, so there are enough
     * paths to show the different shapes.
     *
     * @param names the names found in the index spec
     * @param min   the size to pad to
     * @param base  the name prefix for the generated names
     * @return the names, at least {@code min} long
     */
    private static List<String> getPaddedNames(final List<String> names, final int min, final String base) {
        // Copies the list so the caller's list is never changed; null counts as empty.
        // Placeholders are numbered by position: ["price"] with min 2 gives ["price",
        // "yourFilterField2"]. Lists already at least min long are kept whole.
        final List<String> result = new ArrayList<>(names == null ? List.of() : names);
        while (result.size() < min) {
            result.add(base + (result.size() + 1));
        }
        return result;
    }

    /**
     * Fuses one vector search over each autoEmbed field, each scored on its own so the server can
     * rank the merged set.
     *
     * @param query         the query supplying the index and text
     * @param embeddedNames the index' autoEmbed paths to merge
     * @return the pipeline stages
     */
    private static List<Document> rankFusion(final VectorSearchQuery query, final List<String> embeddedNames) {
        // Name every pipeline first, so each per-field search below is stored under a distinct key.
        final List<String> keys = pipelineNames(embeddedNames);
        final Document pipelines = new Document();
        // keys has one entry per path in the same order, so index i names the pipeline for path i.
        for (int i = 0; i < embeddedNames.size(); i++) {
            final VectorSearchQuery perField = new VectorSearchQuery(query.getIndex()
                    , embeddedNames.get(i), query.getText());
            // Each sub-pipeline is the bare $vectorSearch stage. Scores are exposed once, after
            // fusion, not per field.
            pipelines.append(keys.get(i), List.of(perField.toStage()));
        }
        final Document input = new Document("input", new Document("pipelines", pipelines))
                .append("scoreDetails", true);
        final Document fusedScore = new Document("$meta", "score");
        final Document fusionScore = new Document("$meta", "scoreDetails");
        final Document addFields = new Document("_rankFusionScore", fusedScore).append("_scoreDetails", fusionScore);
        return List.of(new Document("$rankFusion", input), new Document("$addFields", addFields));
    }

    /**
     * A distinct pipeline name for each embedded path: the path itself, sanitized, with a numeric
     * suffix on any repeat, falling back to a positional name when the path is blank.
     *
     * @param embeddedNames the autoEmbed paths to name pipelines after
     * @return one name per path, in the same order
     */
    static List<String> pipelineNames(final List<String> embeddedNames) {
        final Set<String> used = new HashSet<>();
        final List<String> names = new ArrayList<>();
        for (int i = 0; i < embeddedNames.size(); i++) {
            final String candidate = embeddedNames.get(i);
            // Characters other than letters, digits and underscores become underscores, so
            // "plot.summary" gives "plot_summary". A blank third path gives "pipeline3".
            String name = candidate.isBlank() ? "pipeline" + (i + 1) : candidate.replaceAll("[^A-Za-z0-9_]", "_");
            String unique = name;
            int suffix = 2;
            // Sanitizing can merge names: "a.b" and "a_b" both give "a_b", so the second becomes
            // "a_b_2". The suffix keeps rising until it is unused, so the loop always ends.
            while (!used.add(unique)) {
                unique = name + "_" + suffix++;
            }
            names.add(unique);
        }
        return names;
    }

    /**
     * A short description of the entry, shown to the user.
     */
    private final String description;
}
