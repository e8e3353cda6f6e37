/*
 * Gives the column tooltips only: the cell text is always empty, and the tooltip says whether a
 * bookmark is read-only.
 */
package t3.eldanex.gui.bookmarks;

import org.eclipse.jface.viewers.ColumnLabelProvider;

import t3.share.SharedItem;
import t3.share.queries.ItemSource;
import app.queries.tree.ItemNode;

/**
 * Displays tooltips with messages about the read-only state of items in the tree.
 *
 */
class ReadOnlyTooltipProvider extends ColumnLabelProvider
{
	@Override
	public String getText(Object object) {
		return "";
	}

	@Override
	public String getToolTipText(Object element) {
		if (element instanceof ItemNode) {
			ItemNode itemNode = (ItemNode) element;
			// Locked nodes and elements that are not ItemNodes get no tooltip. A SharedItem source
			// with a non-null getReadOnlyBy gets the read-only text, and every other ItemNode gets
			// the text for items all members can overwrite.
			if (itemNode.isLocked())
				return null;
			ItemSource savedItem = itemNode.getSource();
			if (savedItem instanceof SharedItem && ((SharedItem) savedItem).getReadOnlyBy() != null)
				return String.format("The %s is set to read-only and can only be overwritten by the "
					+ "query author and by the shared folder managers.", itemNode.getTypeName());
			else
				return String.format("The %s is ready to be opened and can be overwritten by all "
					+ "the shared folder members.", itemNode.getTypeName());
		} else return null;
	}
}
