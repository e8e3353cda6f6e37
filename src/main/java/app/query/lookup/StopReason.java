/*
 * Reasons a sample stops without counting as a failure.
 */
package app.query.lookup;

public enum StopReason {
    CONNECTION_CLOSED,
    SCANNER_NOT_READY
}
