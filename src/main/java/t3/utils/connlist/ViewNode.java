package t3.utils.connlist;

import app.utils.connman.ServerCommandFactory;

import app.utils.connman.Connection2;
import t3.utils.connlist.folders.ViewsNode;

/**
 * A view of a database in the tree.
 */
public class ViewNode extends RevealTarget {

	public ViewNode(String name, ViewsNode parent) {
		super(name, parent);
	}

	public String getCollectionName() {
		return getName();
	}

	public void updateName(String newName) {
		setName(newName);
	}

	/** The view's source and pipeline; null when the connection does not know the view. */
	public ServerCommandFactory getViewDefinition() {
		Connection2 connection = getConnection();
		return connection == null ? null : connection.findCommandFactory(getDatabaseName(), getName());
	}

	/** True once the connection is closed. */
	public boolean isUnavailable() {
		Connection2 connection = getConnection();
		return connection == null || connection.isClosed();
	}
}
