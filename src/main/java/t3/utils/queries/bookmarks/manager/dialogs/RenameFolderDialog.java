/*
 * Text input dialog prefilled with a folder's name. On OK it stores the trimmed new name and saves
 * the folder through BookmarkStore before closing.
 */
package t3.utils.queries.bookmarks.manager.dialogs;

import org.eclipse.swt.widgets.Shell;

import t3.eldanex.gui.saved.BookmarkStore;
import t3.eldanex.gui.saved.QueryContext;
import t3.utils.gui.connection.TextInputDialog;
import t3.utils.queries.bookmarks.manager.ConnectionKind;

/** Renames a folder of saved queries. */
public class RenameFolderDialog extends TextInputDialog {

	private final QueryContext folder;

	public RenameFolderDialog(Shell parentShell, QueryContext folder) {
		super(parentShell, "Rename folder", "Type the new name of the folder", folder == null ? "" : folder.getName(),
				ConnectionKind.createValidator(), false);
		this.folder = folder;
	}

	@Override
	protected void okPressed() {
		// A null folder, shown with an empty name, closes without saving.
		if (folder != null) {
			folder.setName(getValue().trim());
			BookmarkStore.save(folder, true);
		}
		super.okPressed();
	}
}
