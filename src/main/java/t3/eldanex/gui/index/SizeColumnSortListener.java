package t3.eldanex.gui.index;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.TreeColumn;

/** Sorts the indexes by the size column, or reverses the order when it is already the sort column. */
class SizeColumnSortListener extends SelectionAdapter {

	final IndexManagerTab tab;
	/**
	 * Must be the very TreeColumn given to IndexComparator, which compares columns by identity.
	 */
	final TreeColumn column;

	SizeColumnSortListener(IndexManagerTab tab, TreeColumn column) {
		this.tab = tab;
		this.column = column;
	}

	@Override
	public void widgetSelected(SelectionEvent event) {
		tab.sortByColumn(column);
	}
}
