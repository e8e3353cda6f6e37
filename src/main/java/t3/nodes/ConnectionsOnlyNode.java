package t3.nodes;

/**
 * Marks a container of the resources tree that holds only the MongoDB and SQL connection folders,
 * without task or query folders.
 */
public interface ConnectionsOnlyNode {
}
