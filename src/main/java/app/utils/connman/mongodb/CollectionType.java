/*
 * Five constants naming the kinds of MongoDB collection the code distinguishes.
 */
package app.utils.connman.mongodb;

public enum CollectionType {
    COLLECTION,
    TIMESERIES,
    VIEW,
    CLUSTERED_COLLECTION,
    OTHER;
}
