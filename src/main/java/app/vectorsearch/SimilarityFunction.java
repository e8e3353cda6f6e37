/*
 * Lists the similarity functions an auto-embed field may use, each with the value written to the
 * index definition and a label for display.
 */
package app.vectorsearch;

public enum SimilarityFunction {

  EUCLIDEAN("euclidean", "Euclidean"),
  COSINE("cosine", "Cosine"),
  DOT_PRODUCT("dotProduct", "Dot product");

  private final String serverValue;
  private final String displayName;

  SimilarityFunction(final String serverValue, final String displayName) {
    this.serverValue = serverValue;
    this.displayName = displayName;
  }

  public String getServerValue() {
    return serverValue;
  }

  public String getDisplayName() {
    return displayName;
  }
}
