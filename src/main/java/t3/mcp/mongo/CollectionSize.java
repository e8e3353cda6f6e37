package t3.mcp.mongo;

/**
 * A name with its size in bytes; -1 when the size is not known.
 */
public record CollectionSize(String name, long size, boolean empty) {
}
