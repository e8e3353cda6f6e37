package app.lens;

/**
 * A query that can't be saved, with the reason shown to the user.
 */
record UnsavableQuery(String errorMessage) implements QueryResult {
}
