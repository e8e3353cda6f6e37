/*
 * Receives the "fields" array of an index's latest definition from JSON, ignoring any other keys.
 */
package app.vectorsearch;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class LatestIndexDefinition {

  @JsonProperty("fields")
  SearchField[] fields;
}
