package app.vectorsearch;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/** Optional HNSW graph tuning for a {@link SearchField}. All fields are optional. */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class HnswOptions {

  /**
   * Boxed, so an absent option stays null rather than 0.
   */
  @JsonProperty("maxEdges")
  private Integer maxEdges;

  @JsonProperty("numEdgeCandidates")
  private Integer numEdgeCandidates;

  public Integer getMaxEdges() {
    return maxEdges;
  }

  public Integer getNumEdgeCandidates() {
    return numEdgeCandidates;
  }
}
