package t3.eldanex.gui.items;

import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import app.eldanex.gui.AppWindow;
import app.utils.connman.MongoServerConnection;
import t3.utils.connlist.ConnectionTreeNode;
import t3.utils.connlist.DatabaseNode;
import t3.utils.swt.SwtUtils;

/**
 * Redraws the connection tree where an item changed: a database whose collections, aliases or
 * buckets changed, or the whole tree when its connections changed.
 */
public class ItemNotifier {

	/** The database of that connection changed: its node and what is under it are drawn again. */
	public void refreshDatabase(MongoServerConnection connection, String databaseName) {
		if (connection != null) {
			// A null connection does nothing.
			notifyRenamed(connection.getId(), databaseName);
		}
	}

	/** An item of the database (or the database itself) was renamed or given an alias. */
	public void notifyRenamed(UUID connectionId, String databaseName) {
		AppWindow window = AppWindow.getInstance();
		// Returns without refreshing when the window or its app is not there yet, or when the id
		// is null.
		if (window == null || window.getMongoApp() == null || connectionId == null) {
			return;
		}
		for (ConnectionTreeNode node : window.getMongoApp().getConnections()) {
			MongoServerConnection connection = node.getConnection();
			if (connection != null && connectionId.equals(connection.getId())) {
				// The node is looked up before the UI runnable. When the database is not in the
				// tree, the whole connection node is refreshed instead.
				DatabaseNode database = node.findDatabase(databaseName);
				// Every node with this connection id gets its own refresh.
				SwtUtils.runOnUiThread(() -> {
					// Checked inside the runnable, since the tree may have been disposed by the
					// time it runs.
					if (window.getTreeView() == null || window.getTreeView().getTreeViewer().getControl().isDisposed()) {
						return;
					}
					window.getTreeView().getTreeViewer().refresh(database != null ? database : node, true);
				});
			}
		}
	}

	/**
	 * The tree's connections changed: the tree is drawn again from the program's connection list,
	 * which stays its input (the given connections are those still in the tree).
	 */
	public void refresh(Supplier<List> connections) {
		AppWindow window = AppWindow.getInstance();
		if (window == null || window.getTreeView() == null) {
			return;
		}
		SwtUtils.runOnUiThread(() -> {
			// Checked inside the runnable, since the tree may have been disposed by the time it
			// runs.
			if (!window.getTreeView().getTreeViewer().getControl().isDisposed()) {
				window.getTreeView().getTreeViewer().refresh();
			}
		});
	}
}
