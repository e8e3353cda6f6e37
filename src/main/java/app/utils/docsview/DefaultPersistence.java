package app.utils.docsview;

/**
 * Tells whether a change becomes the new default.
 */
public enum DefaultPersistence {
  /**
   * Save the change as the new default.
   * Equivalent to {@code of(true)}.
   */
  PERSIST_AS_DEFAULT,
  /**
   * Keep the current default.
   * Equivalent to {@code of(false)}.
   */
  KEEP_CURRENT_DEFAULT;

  /**
   * Maps a plain flag onto the enum, so true gives PERSIST_AS_DEFAULT and false gives
   * KEEP_CURRENT_DEFAULT.
   */
  public static DefaultPersistence of(boolean toPersist) {
    return toPersist ? PERSIST_AS_DEFAULT : KEEP_CURRENT_DEFAULT;
  }

  public boolean persists() {
    return this == PERSIST_AS_DEFAULT;
  }
}
