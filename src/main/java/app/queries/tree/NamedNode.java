package app.queries.tree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A node with a fixed name and a list of child nodes that {@link #refresh()} builds.
 */
public abstract class NamedNode extends TreeNode {

	/**
	 * Every access holds this list's own monitor. Subclasses that rebuild it must hold it too.
	 */
	protected final List<TreeNode> children = new ArrayList<>();
	private String name;

	protected NamedNode(String name) {
		// Named nodes are roots and have no parent.
		super(null);
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	protected void setName(String name) {
		this.name = name;
	}

	@Override
	public boolean hasChildren() {
		synchronized (children) {
			return !children.isEmpty();
		}
	}

	@Override
	public Collection getChildren() {
		synchronized (children) {
			// Returns a copy, so callers can iterate while refresh rebuilds the list.
			return new ArrayList<>(children);
		}
	}

	@Override
	public boolean isResource() {
		return false;
	}

	/** Whether the resources below belong to the user (local ones do; shared ones may not). */
	public boolean isOwned() {
		return false;
	}

	/** Whether the node is a shared folder (or a repository shared through git). */
	public boolean isShared() {
		return false;
	}
}
