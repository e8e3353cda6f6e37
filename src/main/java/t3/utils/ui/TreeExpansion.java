package t3.utils.ui;

import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;

/**
 * Expands or collapses the items selected in a tree viewer, one level or all levels below them.
 */
public final class TreeExpansion {

	private TreeExpansion() {
	}

	public static void expand(TreeViewer viewer, boolean recursively) {
		// Each selected element is expanded; an empty selection changes nothing. Level 1 opens one
		// level, and ALL_LEVELS opens the whole subtree.
		for (Object element : ((IStructuredSelection) viewer.getStructuredSelection()).toList()) {
			viewer.expandToLevel(element, recursively ? AbstractTreeViewer.ALL_LEVELS : 1);
		}
	}

	public static void collapse(TreeViewer viewer, boolean recursively) {
		for (Object element : ((IStructuredSelection) viewer.getStructuredSelection()).toList()) {
			// Level 1 or ALL_LEVELS below each selected element; an empty selection changes
			// nothing.
			viewer.collapseToLevel(element, recursively ? AbstractTreeViewer.ALL_LEVELS : 1);
		}
	}
}
