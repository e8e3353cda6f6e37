package app.utils.docsview;

/**
 * The name of a field (one key, no path).
 */
record FieldName(String value) {
}
