package t3.eldanex.gui.index;

import org.eclipse.jface.viewers.ColumnLabelProvider;

/** The size column of the index tree. */
class SizeLabelProvider extends ColumnLabelProvider {

	final IndexManagerTab tab;

	SizeLabelProvider(IndexManagerTab tab) {
		this.tab = tab;
	}

	@Override
	public String getText(Object element) {
		// IndexColumnLabels formats both index and key-field rows.
		return IndexColumnLabels.size(element);
	}
}
