package app.vectorsearch;

/**
 * A single validation failure: a human-readable message, its category, and the index of the
 * autoEmbed field it belongs to, or {@link #NO_INDEX} when it belongs to no specific field.
 */

public final class ValidationError {

  /** Sentinel {@link #index} meaning "no specific field". */
  private static final int NO_INDEX = -1;

  /**
   * Immutable; withMessage builds a new instance instead of changing this one.
   */
  private final String message;
  private final IndexErrorCode kind;
  private final int index;

  /** Creates an error for the field at the given zero-based index. */
  public ValidationError(final String message, final IndexErrorCode kind, final int index) {
    this.message = message;
    this.kind = kind;
    // Zero-based. AutoEmbedValidator adds one when it puts the field number in a message.
    this.index = index;
  }

  /** Creates a whole-container error (no specific field), e.g. emptiness. */
  public static ValidationError of(final String message, final IndexErrorCode kind) {
    return new ValidationError(message, kind, NO_INDEX);
  }

  /** Returns a copy of this error carrying a replacement message, keeping kind and field. */
  public ValidationError withMessage(final String message) {
    return new ValidationError(message, kind, index);
  }

  public String getMessage() {
    return message;
  }

  public IndexErrorCode getKind() {
    return kind;
  }

  public int getIndex() {
    return index;
  }
}
