package t3.eldanex.gui.bookmarks;

import java.util.Objects;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

import t3.share.queries.tree.FolderNode;
import app.queries.tree.TreeNode;

/**
 * A filter for the bookmark folder tree viewer. This filter keeps the
 * selected folder and the nodes matching it.
 *
 */
class BookmarkFolderFilter extends ViewerFilter
{
	final TreeNode folder;
	final BookmarkDropdownListener dropdownListener;

	BookmarkFolderFilter(BookmarkDropdownListener dropdownListener, TreeNode folder) {
		super();
		this.dropdownListener = dropdownListener;
		this.folder = folder;
	}

	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		// The selected folder itself is always kept. Every other element must be a TreeNode, or
		// the cast below fails.
		if (element instanceof FolderNode && Objects.equals(folder, element))
			return true;
		return dropdownListener.owner.matchesFilter(folder, (TreeNode) element);
	}
}
