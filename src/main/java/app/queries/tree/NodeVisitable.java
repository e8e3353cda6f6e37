package app.queries.tree;

/** A node of the resource tree that a {@link NodeVisitor} can visit. */
public interface NodeVisitable {

	/**
	 * Calls the visitor method for this node's own kind.
	 */
	void accept(NodeVisitor visitor);
}
