/*
 * Fills the details cell of a search result with the names of the item's ancestors, outermost
 * first, joined by " / ".
 */
package t3.utils.connlist;

import java.util.ArrayDeque;
import java.util.Deque;

import org.eclipse.jface.viewers.ColumnLabelProvider;

/**
 * The details column of the search results: where a match is (connection, database, folder).
 */
class DetailsLabelProvider extends ColumnLabelProvider {
	final TreeViewerHolder holder;

	DetailsLabelProvider(TreeViewerHolder holder) {
		this.holder = holder;
	}

	@Override
	public String getText(Object element) {
		// Anything that is not a tree item, and the placeholder rows, gets an empty cell.
		if (!(element instanceof ColorableItem item) || element instanceof TextItem) {
			return "";
		}
		// Pushing each parent puts the top-most name first: for parents A (direct), B, then C
		// (top), the text is "C / B / A". An item with no parent gives "".
		Deque<String> path = new ArrayDeque<>();
		for (ColorableItem parent = item.getParentNode(); parent != null; parent = parent.getParentNode()) {
			path.push(parent.getName());
		}
		return String.join(" / ", path);
	}
}
