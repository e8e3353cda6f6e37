package app.utils.docsview;

/**
 * Enum replacement for a boolean read-only flag.
 */
public enum ReadOnlyMode {
  READ_ONLY,
  EDITABLE;

  /**
   * Maps a plain flag onto the enum, so true gives READ_ONLY and false gives EDITABLE.
   */
  public static ReadOnlyMode of(boolean readOnly) {
    return readOnly ? READ_ONLY : EDITABLE;
  }

  public boolean isReadOnly() {
    return this == READ_ONLY;
  }
}
