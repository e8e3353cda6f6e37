package app.vectorsearch;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.OptionalLong;

import org.bson.Document;

/**
 * The index name and aggregation pipeline a search executes, with an optional time budget.
 * Queries built with {@link #ofLimited} carry an appended {@code $limit} stage.
 */
public final class SearchQuery {

  /** The result cap for limited queries; one more document is fetched to detect further results. */
  public static final int MAX_SAFE_LIMIT = 100;

  private final String indexName;
  private final List<Document> pipeline;
  /** True when a {@code $limit} stage was appended to bound the result set. */
  private final boolean hasLimit;
  /** An optional time budget in milliseconds, set via {@link #withMaxTimeMs}; null = none. */
  private final Long maxTimeMs;

  private SearchQuery(final String indexName, final List<Document> pipeline, final boolean hasLimit) {
    this.indexName = Objects.requireNonNull(indexName, "indexName");
    // An immutable copy, so getPipeline can return it directly and the caller's list cannot change
    // it later.
    this.pipeline = List.copyOf(Objects.requireNonNull(pipeline, "pipeline"));
    this.hasLimit = hasLimit;
    this.maxTimeMs = null;
  }

  private SearchQuery(final SearchQuery base, final long maxTimeMs) {
    this.indexName = base.indexName;
    // Shares the base's already-immutable pipeline.
    this.pipeline = base.pipeline;
    this.hasLimit = base.hasLimit;
    this.maxTimeMs = maxTimeMs;
  }

  /** A query that runs the given query's pipeline unchanged, with no added stage. */
  public static SearchQuery of(final VectorSearchQuery query) {
    Objects.requireNonNull(query, "query");
    // hasLimit is false, so exceedsLimit always returns false for these queries.
    return new SearchQuery(query.getIndex(), query.toPipeline(), false);
  }

  /**
   * A query whose pipeline gets a {@code $limit} stage appended, fetching one document beyond the
   * cap so that truncation can be detected.
   */
  public static SearchQuery ofLimited(final String indexName, final List<Document> pipeline) {
    final List<Document> limited = new ArrayList<>(Objects.requireNonNull(pipeline, "pipeline"));
    // Fetching 101 documents lets exceedsLimit tell exactly 100 results from more than 100.
    limited.add(new Document("$limit", MAX_SAFE_LIMIT + 1));
    return new SearchQuery(indexName, limited, true);
  }

  /** The same query carrying a time budget of {@code maxTimeMs} milliseconds. */
  public SearchQuery withMaxTimeMs(final long maxTimeMs) {
    // Zero and negative values are rejected. A query that never calls this method has no budget.
    if (maxTimeMs <= 0) {
      throw new IllegalArgumentException("maxTimeMs must be positive: " + maxTimeMs);
    }
    return new SearchQuery(this, maxTimeMs);
  }

  public String getIndexName() {
    return indexName;
  }

  public List<Document> getPipeline() {
    return pipeline;
  }

  /** The time budget, if any. */
  public OptionalLong getMaxTimeMs() {
    return maxTimeMs == null ? OptionalLong.empty() : OptionalLong.of(maxTimeMs);
  }

  /** True when a limited query fetched more documents than the cap. */
  public boolean exceedsLimit(final int fetchedCount) {
    // For example, fetching 101 gives true and fetching 100 gives false. A query without a limit
    // never reports exceeding.
    return hasLimit && fetchedCount > MAX_SAFE_LIMIT;
  }

}
