/*
 * Distinguishes collection find views from derived views.
 */
package app.masking;

public enum ViewKind {
   COLLECTION_FIND, DERIVED
}
