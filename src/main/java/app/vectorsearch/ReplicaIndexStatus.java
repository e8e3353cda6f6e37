/*
 * Maps one replica's entry of a search index status from JSON, ignoring unknown keys; any property
 * is null when absent.
 */
package app.vectorsearch;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import t3.searchindex.IndexStatus;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class ReplicaIndexStatus {

  @JsonProperty("hostname")
  private String hostname;

  @JsonProperty("status")
  private String status;

  /**
   * Boxed so that a missing "queryable" stays null instead of reading as false.
   */
  @JsonProperty("queryable")
  private Boolean queryable;

  @JsonProperty("mainIndex")
  private IndexStatusInfo mainIndex;

  @JsonProperty("stagedIndex")
  private IndexStatusInfo stagedIndex;

  public String getHostname() {
    return hostname;
  }

  public String getStatus() {
    return status;
  }

  /**
   * Converts the raw status string on each call; getStatus still returns the raw text.
   */
  public IndexStatus getStatusType() {
    return IndexStatus.fromServerValue(status);
  }

  public Boolean getQueryable() {
    return queryable;
  }

  public IndexStatusInfo getMainIndex() {
    return mainIndex;
  }

  public IndexStatusInfo getStagedIndex() {
    return stagedIndex;
  }
}
