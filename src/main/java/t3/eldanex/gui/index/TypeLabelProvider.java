package t3.eldanex.gui.index;

import org.eclipse.jface.viewers.ColumnLabelProvider;

/** The type column of the index tree. */
class TypeLabelProvider extends ColumnLabelProvider {

	final IndexManagerTab tab;

	TypeLabelProvider(IndexManagerTab tab) {
		this.tab = tab;
	}

	@Override
	public String getText(Object element) {
		// IndexColumnLabels formats both index and key-field rows.
		return IndexColumnLabels.type(element);
	}
}
