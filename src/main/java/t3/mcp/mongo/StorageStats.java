package t3.mcp.mongo;

/**
 * The storage figures of one collection that the health check reads, in bytes.
 */
public record StorageStats(long dataSize, long indexSize, long avgObjSize, long freeStorageSize, long count) {
}
