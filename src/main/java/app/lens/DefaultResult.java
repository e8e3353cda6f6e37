package app.lens;

/**
 * A query that can be saved, written as Extended JSON.
 */
record DefaultResult(String value) implements QueryResult {
}
