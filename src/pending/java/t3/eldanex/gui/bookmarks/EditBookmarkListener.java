/*
 * Reacts to the edit button or menu item by reporting a telemetry event for the first selected
 * bookmark.
 */
package t3.eldanex.gui.bookmarks;

import java.util.List;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import app.queries.tree.ItemNode;
import t3.utils.bookmarks.ui.model.BookmarkItem;
import t3.utils.bookmarks.ui.model.BookmarkTab;
import t3.utils.logging.TelemetryReporter;

/**
 * Listener of the events fired by the edit button/menu item.
 *
 */
class EditBookmarkListener extends SelectionAdapter
{
	final QueryManagerPanel host;

	EditBookmarkListener(QueryManagerPanel host) {
		this.host = host;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		// Nothing is logged when there is no bookmark table or nothing is selected; when several
		// items are selected, only the first is passed to bookmarkFor.
		if (host.bookmarkTable != null) {
			List<ItemNode> selectedQueries = host.bookmarkTable.getSelectedItems();
			if (!selectedQueries.isEmpty()) {
				TelemetryReporter.INSTANCE.logEditBookmarkOpenedAndBookmarkEdited(BookmarkTab.BOOKMARK_MANAGER,
					BookmarkItem.QUERIES_QUICK_EDIT_BUTTON,
					host.bookmarkTable.bookmarkFor(selectedQueries.get(0)));
			}
		}
	}
}
