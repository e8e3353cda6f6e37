/*
 * Wraps a string; isEmpty throws NullPointerException when the value is null.
 */
package app.utils.docsview;

public record OptionalText(String value) {

    public boolean isEmpty() {
        return this.value.isEmpty();
    }
}
