package app.vectorsearch;

import java.util.Optional;

/**
 * Quantization options for an auto-embed field. The server value is {@code null} for
 * {@link #DEFAULT}, meaning the field is sent without a {@code quantization} entry.
 */
public enum QuantizationType {

  /**
   * The null server value makes getServerValue empty, so the definition builder writes no
   * quantization key for this option.
   */
  DEFAULT(null, "Default"),
  FLOAT("float", "Float"),
  SCALAR("scalar", "Scalar"),
  BINARY("binary", "Binary"),
  BINARY_NO_RESCORE("binaryNoRescore", "Binary (no rescore)");

  private final String serverValue;
  private final String displayName;

  QuantizationType(final String serverValue, final String displayName) {
    this.serverValue = serverValue;
    this.displayName = displayName;
  }

  /** Returns the value sent to the server, or empty for {@link #DEFAULT} (no entry). */
  public Optional<String> getServerValue() {
    return Optional.ofNullable(serverValue);
  }

  public String getDisplayName() {
    return displayName;
  }
}
