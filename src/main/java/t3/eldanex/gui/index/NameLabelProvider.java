/*
 * Gives the name column's text through IndexColumnLabels and an index icon for index rows;
 * key-field rows get no image.
 */
package t3.eldanex.gui.index;

import org.eclipse.jface.viewers.ColumnLabelProvider;

/** The name column of the index tree. */
class NameLabelProvider extends ColumnLabelProvider {

	final IndexManagerTab tab;

	NameLabelProvider(IndexManagerTab tab) {
		this.tab = tab;
	}

	@Override
	public String getText(Object element) {
		return IndexColumnLabels.name(element);
	}

	@Override
	public org.eclipse.swt.graphics.Image getImage(Object element) {
		return element instanceof t3.eldanex.gui.index.model.IndexItem ? t3.utils.gui.icons.IconRegistry.getImage(t3.utils.gui.icons.IconKey.Index) : null;
	}
}
