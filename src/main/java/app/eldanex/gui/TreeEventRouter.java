package app.eldanex.gui;

import t3.utils.connlist.CollectionNode;
import t3.utils.connlist.InfoLabelItem;
import app.utils.connman.MongoServerConnection;

/**
 * Routes activated tree elements to the app window's tree helper.
 *
 */
class TreeEventRouter {

	
	private final AppWindow appWindow;

	TreeEventRouter(AppWindow appWindow) {
		this.appWindow = appWindow;
	}

	/**
	 * Dispatches the given tree element according to its type.
	 */
	void onEvent(Object target) {
		// Only collection nodes and info label items are routed; any other element, including null
		// from an empty click, is ignored.
		if (target instanceof CollectionNode) {
			// FROM COLLECTION:
			handleEvent((CollectionNode) target);
		} else if (target instanceof InfoLabelItem) {
			handleNodeEvent((InfoLabelItem) target);
		}	            			
	}

	/**
	 * Opens a collection node, unless it is disposed or cannot be opened.
	 * @param ltree the collection node
	 */
	private void handleEvent(CollectionNode ltree) {
		// A disposed node is skipped before its connection or names are read.
		if (ltree.isDisposed()) return;
		MongoServerConnection conn = ltree.getConnection();
		// The connection is read even when the node cannot be opened, but it is only used when
		// canOpen is true.
		if (ltree.canOpen()) appWindow.getTreeHelper().open(																
				conn,
				ltree.getDatabaseName(),
				ltree.getCollectionName());
		}
	
	/**
	 * Opens a non-collection node by its name, unless it is disposed.
	 * @param leaf the node
	 */
	private void handleNodeEvent(InfoLabelItem leaf) {
		if (leaf.isDisposed()) return;
		
		MongoServerConnection conn = leaf.getConnection();
		// The node's own name stands where a collection node passes its collection name.
		appWindow.getTreeHelper().open(																
				conn,
				leaf.getDatabaseName(),
				leaf.getName());
	}

}
