/*
 * A record holding a single string value, with no behaviour of its own.
 */
package app.utils.docsview;

public record StringValue(String value) {
}
