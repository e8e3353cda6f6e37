/*
 * Sort order for the index tree. The tree's current sort column and direction are read on every
 * comparison. Only two IndexItems are ordered; any other pair, such as two key fields, compares as
 * equal and keeps its place. Each column maps to a comparison: numbers for size and usage,
 * case-insensitive text for the others.
 */
package t3.eldanex.gui.index;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.TreeColumn;

import t3.eldanex.gui.index.model.IndexItem;

/**
 * Orders the indexes by the tree's sort column and direction: names, types and properties as
 * text, sizes and usage as numbers. Key fields keep their order within their index.
 */
class IndexComparator extends ViewerComparator {

	final IndexManagerTab tab;
	final TreeColumn name;
	final TreeColumn type;
	final TreeColumn properties;
	final TreeColumn size;
	final TreeColumn usage;

	IndexComparator(IndexManagerTab tab, TreeColumn name, TreeColumn type, TreeColumn properties, TreeColumn size, TreeColumn usage) {
		this.tab = tab;
		this.name = name;
		this.type = type;
		this.properties = properties;
		this.size = size;
		this.usage = usage;
	}

	@Override
	public int compare(Viewer viewer, Object a, Object b) {
		if (!(a instanceof IndexItem first) || !(b instanceof IndexItem second)) {
			return 0;
		}
		TreeColumn column = tab.indexTree.getSortColumn();
		int result;
		if (column == size) {
			// Sizes are compared as doubles, whatever number type they hold.
			result = Double.compare(first.getSize().doubleValue(), second.getSize().doubleValue());
		} else if (column == usage) {
			// An unknown usage counts as -1, so it sorts below every known count, 0 included.
			result = Long.compare(first.getUsage() == null ? -1 : first.getUsage(), second.getUsage() == null ? -1 : second.getUsage());
		} else if (column == type) {
			result = first.getType().compareToIgnoreCase(second.getType());
		} else if (column == properties) {
			result = first.getProperties().compareToIgnoreCase(second.getProperties());
		} else if (column == name) {
			// String.valueOf compares a null name as "null" rather than failing.
			result = String.valueOf(first.getName()).compareToIgnoreCase(String.valueOf(second.getName()));
		} else {
			// With no sort column, or a column not listed here, every pair is equal and the order
			// stays.
			return 0;
		}
		// Down negates the ascending result: sizes 10 and 20 give -1 ascending and 1 descending.
		return tab.indexTree.getSortDirection() == SWT.DOWN ? -result : result;
	}
}
