package t3.utils.connlist;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * The tree viewer of the connection tree. {@link #hasChildren(TreeItem)} tells whether an item's
 * node has children, which nodes that load their children lazily can answer before they are
 * loaded.
 */
public class BaseConnectionTreeViewer extends TreeViewer {

	public BaseConnectionTreeViewer(Composite parent) {
		super(parent);
	}

	public BaseConnectionTreeViewer(Composite parent, int style) {
		super(parent, style);
	}

	public BaseConnectionTreeViewer(Tree tree) {
		super(tree);
	}

	/** Whether the item's node has (or may load) children. */
	public boolean hasChildren(TreeItem treeItem) {
		Object data = treeItem.getData();
		// Null data means the item has no node yet. Without a tree content provider the answer is
		// false.
		return data != null && getContentProvider() instanceof ITreeContentProvider provider && provider.hasChildren(data);
	}

	/** Refreshes the nodes (their children, and with updateLabels their labels). */
	public void addItems(Object[] nodes, boolean updateLabels) {
		// A disposed tree cannot be refreshed, so the call is dropped.
		if (getTree().isDisposed()) {
			return;
		}
		// Redraw is turned off so the tree paints once after all nodes rather than after each one.
		getTree().setRedraw(false);
		try {
			for (Object node : nodes) {
				refresh(node, updateLabels);
			}
		} finally {
			// This runs in finally, so a refresh that throws does not leave the tree frozen.
			getTree().setRedraw(true);
		}
	}
}
