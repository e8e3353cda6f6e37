/*
 * Gives the usage column's text and its hover tooltip, both from IndexColumnLabels; JFace shows
 * the tooltip only where the viewer has tooltip support enabled.
 */
package t3.eldanex.gui.index;

import org.eclipse.jface.viewers.ColumnLabelProvider;

/** The usage column of the index tree. */
class UsageLabelProvider extends ColumnLabelProvider {

	final IndexManagerTab tab;

	UsageLabelProvider(IndexManagerTab tab) {
		this.tab = tab;
	}

	@Override
	public String getText(Object element) {
		return IndexColumnLabels.usage(element);
	}

	@Override
	public String getToolTipText(Object element) {
		return IndexColumnLabels.usageToolTip(element);
	}
}
