/*
 * Categories of sample failure; each name begins the message of a SampleException.
 */
package app.query.lookup;

public enum ErrorCode {
    CAP,
    SCAN_REJECTED,
    INTERRUPTED,
    DRIVER,
    CONVERSION
}
