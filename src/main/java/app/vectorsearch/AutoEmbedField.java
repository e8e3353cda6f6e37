/*
 * Holds one auto-embed field's settings as an immutable value: path and model are stored as
 * trimmed, never-null strings, dimensions and similarity stay optional, and quantization falls
 * back to DEFAULT.
 */
package app.vectorsearch;

import java.util.Optional;

public final class AutoEmbedField {

  private final String path;
  private final String model;
  private final Integer numDimensions;
  private final SimilarityFunction similarity;
  private final QuantizationType quantization;

  public AutoEmbedField(final String path,
                        final String model,
                        final Integer numDimensions,
                        final SimilarityFunction similarity,
                        final QuantizationType quantization) {
    // Null becomes "" so validators can test isEmpty() instead of null; for example " body " is
    // stored as "body".
    this.path = trimOrEmpty(path);
    this.model = trimOrEmpty(model);
    this.numDimensions = numDimensions;
    this.similarity = similarity;
    // Null maps to DEFAULT, so getQuantization never returns null.
    this.quantization = quantization == null ? QuantizationType.DEFAULT : quantization;
  }

  public String getPath() {
    return path;
  }

  public String getModel() {
    return model;
  }

  public Optional<Integer> getNumDimensions() {
    return Optional.ofNullable(numDimensions);
  }

  public Optional<SimilarityFunction> getSimilarity() {
    return Optional.ofNullable(similarity);
  }

  public QuantizationType getQuantization() {
    return quantization;
  }

  private static String trimOrEmpty(final String value) {
    return value == null ? "" : value.trim();
  }
}
