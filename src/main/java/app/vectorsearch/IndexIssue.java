package app.vectorsearch;

/** A single issue reported for an index: {@code path} locates it, {@code text} is the message. */
public final class IndexIssue {
  private final String path;
  private final String text;

  public IndexIssue(final String path, final String text) {
    this.path = path;
    this.text = text;
  }

  public String getPath() {
    return path;
  }

  public String getText() {
    return text;
  }

  /**
   * Null or blank text marks an issue that collectIssues drops.
   */
  boolean isValid(){
    return text != null && !text.isBlank();
  }
}
