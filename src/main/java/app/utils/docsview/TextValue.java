/*
 * Immutable record holding a single string; equality follows that string.
 */
package app.utils.docsview;

public record TextValue(String value) {
}
