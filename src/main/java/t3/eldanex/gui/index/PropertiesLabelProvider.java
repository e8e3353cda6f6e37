/*
 * Gives the properties column's text for every row by delegating to IndexColumnLabels, and sets no
 * image.
 */
package t3.eldanex.gui.index;

import org.eclipse.jface.viewers.ColumnLabelProvider;

/** The properties column of the index tree. */
class PropertiesLabelProvider extends ColumnLabelProvider {

	final IndexManagerTab tab;

	PropertiesLabelProvider(IndexManagerTab tab) {
		this.tab = tab;
	}

	@Override
	public String getText(Object element) {
		return IndexColumnLabels.properties(element);
	}
}
