package t3.eldanex.gui.chatGPT.context;

/**
 * Identifies the source a registration originates from: IntelliShell ({@link #INTELLISHELL}),
 * aggregation ({@link #AGGREGATION}) or collection ({@link #COLLECTION}).
 */
public enum RegisteredSource {
  /**
   * toString returns these labels, not the constant names.
   */
  INTELLISHELL("IntelliShell"),
  AGGREGATION("Aggregation"),
  COLLECTION("Collection");

  // --- Attributes ---
  private final String registeredFrom;

  // --- Constructors ---

  private RegisteredSource(String origin) {
    this.registeredFrom = origin;
  }

  // --- Helper Methods ---

  @Override
  public String toString() {
    return this.registeredFrom;
  }
}
