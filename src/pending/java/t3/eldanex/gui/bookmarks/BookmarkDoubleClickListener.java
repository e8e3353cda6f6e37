/*
 * Handles default selection (double-click or Enter) on a bookmark tree item by loading the item's
 * QueryContext. A BookmarkTab mode means the caller supplied an action, and the loaded context is
 * passed to it. Any other mode first checks feature access, then opens OpenBookmarkDialog on the
 * context and reports the dialog's return code to telemetry.
 */
package t3.eldanex.gui.bookmarks;

import java.util.function.Consumer;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import app.eldanex.gui.MainWindow;
import t3.eldanex.gui.saved.QueryContext;
import app.queries.tree.ItemNode;
import app.utils.Feature;
import app.utils.PermissionChecker;
import t3.utils.bookmarks.ui.model.BookmarkRecord;
import t3.utils.bookmarks.ui.model.BookmarkTab;
import t3.utils.logging.TelemetryReporter;
import t3.utils.swt.SwtUtils;

/**
 * Listener to double-click events of items in the bookmark tree.
 *
 */
class BookmarkDoubleClickListener extends SelectionAdapter
{
	final Object mode;
	final Consumer action;
	final ConnectionCapabilities owner;

	BookmarkDoubleClickListener(ConnectionCapabilities owner, Object mode, Consumer action) {
		super();
		this.owner = owner;
		this.mode = mode;
		this.action = action;
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent e) {
		boolean hasAction = (mode instanceof BookmarkTab);
		if (e == null)
			return;
		
		// Events without an item, data that is not an ItemNode, and locked nodes are all ignored.
		if (!(e.item == null)) {
			Object data = e.item.getData();
			if (data instanceof ItemNode) {
				ItemNode itemNode = (ItemNode) data;
				if (itemNode.isLocked())
					return;

				// Check the user's feature access
				if (!hasAction) {
					if (!PermissionChecker.check(owner.parent.getShell(), Feature.SAVED_QUERIES_AND_HISTORY))
						return;
				}
				
				// thenAccept runs once the record has loaded, so both paths go through
				// SwtUtils.runInUi with owner.parent before they touch any widgets.
				itemNode.loadRecord().thenAccept((Consumer<QueryContext>) qs -> {
					if (hasAction) {
						SwtUtils.runInUi(owner.parent, () -> action.accept(qs));
					} else {
						SwtUtils.runInUi(owner.parent, () -> {
							OpenBookmarkDialog queryDialog = new OpenBookmarkDialog(MainWindow.getShell(), qs);
							int response = queryDialog.open();
							// response is the BookmarkTab ordinal stored by the dialog, or -1 when
							// no tab was opened.
							TelemetryReporter.INSTANCE.logBookmarkApplied(BookmarkTab.fromOrdinal(response),
								BookmarkRecord.QUERY_MANAGER_DOUBLE_CLICK);
						});
					}
				});
			}
		}
	}
}
