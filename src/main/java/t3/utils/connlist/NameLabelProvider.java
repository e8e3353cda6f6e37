package t3.utils.connlist;

import org.eclipse.jface.viewers.ColumnLabelProvider;

/**
 * First label provider of both search result columns: it labels the placeholder row that says how
 * many matches were left out, and leaves the other rows to the next provider.
 */
class NameLabelProvider extends ColumnLabelProvider {
	final TreeViewerHolder holder;

	NameLabelProvider(TreeViewerHolder holder) {
		this.holder = holder;
	}

	@Override
	public String getText(Object element) {
		// Null for any row but a TextItem, which leaves the label to the next provider of the
		// column.
		return element instanceof TextItem placeholder ? placeholder.getName() : null;
	}
}
