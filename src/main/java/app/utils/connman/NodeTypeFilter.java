package app.utils.connman;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

import app.queries.tree.NamedNode;
import app.queries.tree.TreeNode;

/**
 * Shows only the nodes below one root of the connection tree (the one chosen in the type combo);
 * a null root shows all of them.
 */
class NodeTypeFilter extends ViewerFilter {

	final TypeFilterListener owner;
	private final NamedNode root;

	NodeTypeFilter(TypeFilterListener owner, NamedNode root) {
		this.owner = owner;
		this.root = root;
	}

	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		// Anything that is not a TreeNode always passes, so only tree nodes can be hidden; roots
		// are compared with equals.
		return root == null || !(element instanceof TreeNode node) || node.getRoot().equals(root);
	}
}
