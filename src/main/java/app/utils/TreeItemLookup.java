package app.utils;

import org.eclipse.swt.widgets.TreeItem;

/** Finds the tree item that shows a given element, searching the created items depth first. */
public final class TreeItemLookup {

	private TreeItemLookup() {
	}

	/** The item among these (or below them) whose data is the element; null when none is. */
	public static TreeItem find(TreeItem[] items, Object element) {
		// Null items or a null element finds nothing.
		if (items == null || element == null) {
			return null;
		}
		for (TreeItem item : items) {
			// A disposed item is skipped with its whole subtree, since calling getData on it would
			// throw.
			if (item.isDisposed()) {
				continue;
			}
			// Matching uses equals, not identity, and the first match in depth-first order wins.
			if (element.equals(item.getData())) {
				return item;
			}
			TreeItem found = find(item.getItems(), element);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
