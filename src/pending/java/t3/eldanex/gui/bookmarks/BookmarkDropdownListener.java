/*
 * Filters the bookmark folder viewer to the folder chosen in the dropdown, or resets the filters
 * for the first entry, then refreshes the bookmark tree's filtering.
 */
package t3.eldanex.gui.bookmarks;

import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.pmw.tinylog.Logger;

import app.queries.tree.TreeNode;
import t3.utils.gui.connection.MessageDialogs;

/**
 * Listener of selection events in the dropdown of the folder selector.
 *
 */
class BookmarkDropdownListener extends SelectionAdapter
{
	final ConnectionCapabilities owner;

	BookmarkDropdownListener(ConnectionCapabilities owner) {
		super();
		this.owner = owner;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		// Combo entry n maps to getFolders().get(n - 1), so index 3 picks the folder at position 2
		// and index 0 resets the filters. An index past the end of the list shows a warning and
		// returns before refreshFilter.
		if (owner.folderCombo.getSelectionIndex() > 0) {
			TreeNode folder = null;
			try {
				folder = (TreeNode) owner.bookmarkTree.getFolders().get(owner.folderCombo.getSelectionIndex() - 1);
			} catch (IndexOutOfBoundsException x) {
				Logger.debug("Bookmark dropdown filter out of bound");
				MessageDialogs.showWarning(owner.getShell(), "Not Available", "The folder selected in the dropdown is not available.");
				return;
			}
			owner.folderViewer.setFilters(new ViewerFilter[] { new BookmarkFolderFilter(this, folder) });
		} else {
			owner.folderViewer.resetFilters();
		}
		owner.bookmarkTree.refreshFilter();
	}
}
