/*
 * Describes one field of an index's latest definition as read from JSON, ignoring unknown keys.
 * Every property is a raw string, a boxed number or a nested object and is left null when absent,
 * so callers must check for null rather than expect enum values.
 */
package app.vectorsearch;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class SearchField {

  @JsonProperty("type")
  private String type;

  @JsonProperty("path")
  private String path;

  @JsonProperty("model")
  private String model;

  /**
   * Boxed Integer, so an absent numDimensions reads as null rather than 0.
   */
  @JsonProperty("numDimensions")
  private Integer numDimensions;

  @JsonProperty("similarity")
  private String similarity;

  @JsonProperty("quantization")
  private String quantization;

  @JsonProperty("modality")
  private String modality;

  @JsonProperty("indexingMethod")
  private String indexingMethod;

  /**
   * Nested object read into HnswOptions, which also ignores unknown keys.
   */
  @JsonProperty("hnswOptions")
  private HnswOptions hnswOptions;

  public String getType() {
    return type;
  }

  public String getPath() {
    return path;
  }

  public String getModel() {
    return model;
  }

  public Integer getNumDimensions() {
    return numDimensions;
  }

  public String getSimilarity() {
    return similarity;
  }

  public String getQuantization() {
    return quantization;
  }

  public String getModality() {
    return modality;
  }

  public String getIndexingMethod() {
    return indexingMethod;
  }

  public HnswOptions getHnswOptions() {
    return hnswOptions;
  }
}
