package t3.eldanex.gui.tabs;

import java.util.Objects;

import org.apache.commons.math3.util.Pair;
import org.eclipse.swt.widgets.Shell;

import app.eldanex.gui.AppWindow;
import app.eldanex.gui.CollectionTab;
import app.utils.connman.MongoServerConnection;
import t3.utils.connlist.ConnectionGroup;
import t3.utils.swt.tabs.ConnectionInfo;
import t3.utils.swt.tabs.DTabFolder;
import t3.utils.swt.tabs.TabFolderManager;
import t3.utils.swt.tabs.TabItem;

/**
 * Opens collection tabs and finds the open tab of a collection or view.
 */
public final class TabCreator {

	private TabCreator() {
	}

	/** Opens a collection tab for the collection in the active folder of the tab area and shows it. */
	public static CollectionTab createCollectionTab(TabFolderManager tabArea, String database, String collection,
			MongoServerConnection connection) {
		DTabFolder folder = tabArea.newInfo();
		TabItem tabItem = tabArea.addNewTab(folder);
		tabItem.setShowClose(true);
		tabItem.setText(collection);
		CollectionTab tab = CollectionTab.create(folder, AppWindow.getInstance(), connection, tabItem, database,
				collection);
		tabArea.add(tabItem);
		return tab;
	}

	/**
	 * The open tab of the type in the shell's tab area that shows the collection (or view) of the
	 * group on the same connection; null when there is none.
	 */
	public static <T extends ConnectionInfo> Pair<TabItem, T> findTab(Shell shell, Class<T> type, ConnectionGroup group) {
		TabFolderManager tabArea = TabFolderManager.findForShell(shell);
		// Without a tab area or a connection nothing can match.
		if (tabArea == null || group == null || group.getConnection() == null) {
			return null;
		}
		for (TabItem item : tabArea.getTabItems()) {
			// Disposed items and tabs of other types are skipped.
			if (item.isDisposed() || !type.isInstance(item.getContent())) {
				continue;
			}
			T content = type.cast(item.getContent());
			// All three must match; with Objects.equals a null database or collection name matches
			// only null.
			if (Objects.equals(content.getConnectionUuid(), group.getConnection().getUuid())
					&& Objects.equals(content.getDatabaseName(), group.getDatabaseName())
					&& Objects.equals(content.getCollectionName(), group.getCollectionName())) {
				return new Pair<>(item, content);
			}
		}
		return null;
	}
}
