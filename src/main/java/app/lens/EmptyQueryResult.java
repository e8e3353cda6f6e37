/*
 * Record with no components that implements QueryResult and carries no data.
 */
package app.lens;

public record EmptyQueryResult() implements QueryResult {
}
