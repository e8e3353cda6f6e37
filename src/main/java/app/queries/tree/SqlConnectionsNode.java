/*
 * A folder node that lists the SQL connections saved for a container, using the SQL connection
 * manager handed to its base class; it accepts only connection nodes and sends visitors to their
 * SQL-connections case.
 */
package app.queries.tree;

import app.utils.connman.SqlConnectionManager;
import t3.utils.gui.icons.IconKey;

/** The folder of saved SQL connections of a container. */
public class SqlConnectionsNode extends RemoteNode implements NodeVisitable {

	public SqlConnectionsNode(ContainerNode parent) {
		super(parent, SqlConnectionManager.getInstance());
	}

	@Override
	public String getName() {
		// The label carries the live child count, e.g. "My SQL connections (3)" for the user's own
		// resources and "Shared SQL connections (3)" otherwise.
		return (isMyResources() ? "My" : "Shared") + " SQL connections (" + getChildCount() + ")";
	}

	@Override
	public IconKey getIcon() {
		return IconKey.FolderSqlConnections;
	}

	@Override
	public boolean canContain(TreeNode node) {
		return node instanceof ConnectionNode;
	}

	@Override
	public void accept(NodeVisitor visitor) {
		visitor.visitSqlConnectionsFolder(this);
	}
}
