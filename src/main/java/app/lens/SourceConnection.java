package app.lens;

/**
 * A connection as the remote server knows it: its Access Manager id as text (null when the
 * connection has none) and the program's own id of it.
 */
public record SourceConnection(String connectionId, String localId) {
}
