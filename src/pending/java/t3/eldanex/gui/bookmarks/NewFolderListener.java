/*
 * Creates a folder named from "New Folder" under the parent of the node selected in the folder
 * viewer, saves it to BookmarkStore and reveals it.
 */
package t3.eldanex.gui.bookmarks;

import java.time.Instant;
import java.util.UUID;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;

import t3.eldanex.gui.saved.BookmarkFolder;
import t3.eldanex.gui.saved.BookmarkStore;

/**
 * Listener to events of selecting the folder creation button
 * 
 *
 */
class NewFolderListener extends SelectionAdapter
{
	final Composite parentComposite;
	final BookmarkFolderPanel folderPanel;

	NewFolderListener(BookmarkFolderPanel host, Composite parent) {
		super();
		this.folderPanel = host;
		this.parentComposite = parent;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		// Without a viewer or a selected node there is no parent to attach the folder to, so
		// nothing is created.
		if (folderPanel.folderViewer == null || folderPanel.folderViewer.getSelectedNode() == null)
			return;
		
		String newFolderName = "New Folder";
		UUID parent = folderPanel.parentIdOf(folderPanel.folderViewer.getSelectedNode());
		// The assert is checked only when assertions are enabled at run time.
		assert parent != null;
		String uniqueFolderName = folderPanel.uniqueFolderName(parent, newFolderName);
		BookmarkFolder folder = new BookmarkFolder(uniqueFolderName, Instant.now());
		folder.setParentId(parent);
		// Refresh, layout and reveal run only when save returns true; refresh comes before reveal
		// so the new folder has a tree item to show.
		if (BookmarkStore.save(folder, false)) {
			folderPanel.folderViewer.refresh();
			parentComposite.layout(true, true);
			folderPanel.folderViewer.reveal(folder, true);
		}
	}
}
