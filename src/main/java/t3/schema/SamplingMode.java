package t3.schema;

/**
 * Which documents a schema analysis reads.
 */
public enum SamplingMode {
    /** A random sample ($sample). */
    RANDOM_DOCS,
    /** The first documents in _id order. */
    FIRST_DOCS,
    /** The last documents in _id order. */
    LAST_DOCS,
    /** Every document that matches the query. */
    ALL_DOCS
}
