package t3.utils.connlist;

import app.utils.connman.ServerCommandFactory;

import app.utils.connman.MongoServerConnection;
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
		MongoServerConnection connection = getConnection();
		// Looked up by database and current view name, so a renamed view is found under its new
		// name.
		return connection == null ? null : connection.findCommandFactory(getDatabaseName(), getName());
	}

	/** True once the connection is closed. */
	public boolean isUnavailable() {
		MongoServerConnection connection = getConnection();
		// A missing connection counts as unavailable too.
		return connection == null || connection.isClosed();
	}
}
