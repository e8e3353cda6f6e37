/*
 * Immutable tree of remembered fields. A node is either a leaf holding a category or a branch; a
 * branch has named children or one wildcard child standing for every name, never both. Size and
 * depth are computed once at construction.
 */
package app.query.remembered;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;

import app.query.masking.FieldCategory;

public final class RememberedNode {

	public static final RememberedNode EMPTY = new RememberedNode(null, Map.of(), null);

	private final FieldCategory category;

	private final Map children;

	private final RememberedNode wildcardChild;

	private final int size;

	private final int depth;

	private RememberedNode(FieldCategory category, Map children, RememberedNode wildcardChild) {
		this.category = category;
		this.children = children;
		this.wildcardChild = wildcardChild;
		// Size counts every node in the subtree and depth is 0 for a node without children: branch
		// {a: leaf, b: {c: leaf}} has size 4 and depth 2.
		this.size = 1 + sumSizes(children, wildcardChild);
		this.depth = maxDepth(children, wildcardChild);
	}

	private static int sumSizes(Map children, RememberedNode wildcardChild) {
		int size = wildcardChild == null ? 0 : wildcardChild.size;
		for (RememberedNode c : (Collection<RememberedNode>) children.values())size += c.size;
		return size;
	}

	private static int maxDepth(Map children, RememberedNode wildcardChild) {
		int maxChildDepth = wildcardChild == null ? -1 : wildcardChild.depth;
		for (RememberedNode c : (Collection<RememberedNode>) children.values())maxChildDepth = Math.max(maxChildDepth, c.depth);
		return maxChildDepth + 1;
	}

	public static RememberedNode leaf(FieldCategory category) {
		// A null category is rejected at once.
		return new RememberedNode(Objects.requireNonNull(category), Map.of(), null);
	}

	public static RememberedNode branch(Map children, RememberedNode wildcardChild) {
		if (wildcardChild != null && !children.isEmpty()) {
			throw new IllegalArgumentException("a wildcard child leaves no named children");
		}
		// Map.copyOf keeps the node immutable and rejects null keys or values.
		return new RememberedNode(null, Map.copyOf(children), wildcardChild);
	}

	public FieldCategory getCategory() {
		return category;
	}

	public Map getChildren() {
		return children;
	}

	public RememberedNode getWildcardChild() {
		return wildcardChild;
	}

	public RememberedNode child(String name) {
		// A wildcard matches any name; a null name looks up the empty-string key.
		return wildcardChild != null ? wildcardChild : (RememberedNode) children.get(name == null ? "" : name);
	}

	public int size() {
		return size;
	}

	public int getDepth() {
		return depth;
	}

	public boolean isEmpty() {
		// The empty node, with no category and no children, is the tree that
		// RememberedSnapshot.EMPTY holds.
		return category == null && wildcardChild == null && children.isEmpty();
	}

	@Override
	public String toString() {
		return "RememberedNode[size=" + size + "]";
	}
}
