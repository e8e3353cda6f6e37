package utils.docsview.tableview;

import t3.utils.document.DocumentNode;

/**
 * One row of a table level: the document, embedded document or array element the row shows. The
 * cells of the row are what its columns find in that node.
 */
public class ColumnRef {

	private final DocumentNode node;

	public ColumnRef(DocumentNode node) {
		this.node = node;
	}

	/** The node the row shows. */
	public DocumentNode getNode() {
		return node;
	}

	@Override
	public boolean equals(Object o) {
		// Rows are equal only when they show the same node instance, not an equal one. The hash
		// agrees by using the identity hash.
		return o instanceof ColumnRef && ((ColumnRef) o).node == node;
	}

	@Override
	public int hashCode() {
		return System.identityHashCode(node);
	}

	@Override
	public String toString() {
		return String.valueOf(node);
	}
}
