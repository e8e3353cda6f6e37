/*
 * The two ways of reading a sample: an aggregation pipeline or a find with a limit.
 */
package app.query.lookup;

public enum SampleMethod {
    AGGREGATE_SAMPLE,
    FIND_LIMIT
}
