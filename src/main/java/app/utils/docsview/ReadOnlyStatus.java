/*
 * Read-only state with availability; writable is simply the negation of read-only.
 */
package app.utils.docsview;

public interface ReadOnlyStatus {

  ReadOnlyStatus DEFAULT = new DefaultEditPolicy();

  boolean isReadOnly();

  boolean isAvailable();

  default boolean isWritable() {
    return !isReadOnly();
  }
}
