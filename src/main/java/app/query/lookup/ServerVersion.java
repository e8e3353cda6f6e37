/*
 * Coarse server version bands, from unknown through 3.6 and later.
 */
package app.query.lookup;

public enum ServerVersion {
    UNKNOWN,
    BEFORE_3_2,
    FROM_3_2,
    FROM_3_6
}
