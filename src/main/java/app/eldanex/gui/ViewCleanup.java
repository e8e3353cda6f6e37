package app.eldanex.gui;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.custom.CTabItem;

import app.utils.CTabUtils;
import app.utils.connman.MongoServerConnection;
import t3.utils.swt.tabs.ConnectionInfo;
import t3.utils.swt.tabs.TabItem;

/** The open tabs of one connection: whether there are any, closing them, redrawing all tabs. */
final class ViewCleanup {

	private ViewCleanup() {
	}

	static boolean isConnectionInUse(MongoServerConnection connection) {
		// Compares by identity, so a separate connection object with equal settings does not count
		// as in use.
		return TabLookup.allItems().anyMatch(content -> content instanceof ConnectionInfo info && info.getConnection() == connection);
	}

	/** Closes the tabs that show the connection; tabs with unsaved work ask first. */
	static void closeViewsFor(MongoServerConnection connection) {
		// Every listed tab control must be a ConnectionInfo, or the cast throws
		// ClassCastException.
		List<CTabItem> items = ((List<TabItem>) TabLookup.listConnectionItems()).stream()
				.filter(item -> ((ConnectionInfo) item.getTabControl()).getConnection() == connection)
				.collect(Collectors.toList());
		// Tabs of other connections stay open.
		CTabUtils.closeTabItems(items);
	}

	/** Redraws every open tab, for instance after the date display settings changed. */
	static void refreshOpenTabs() {
		((List<TabItem>) TabLookup.listConnectionItems()).forEach(item -> item.getTabControl().redraw());
	}
}
