package app.queries.tree;

import java.util.concurrent.CompletableFuture;

import app.utils.connman.ConnectionDescriptor;
import t3.utils.gui.icons.IconKey;
import t3.veltavio.model.SqlConnection;

/**
 * A saved SQL connection, or a folder of them, in the resource tree. Its menu edits, renames,
 * deletes and quick-shares it.
 */
public class ConnectionNode extends ConnectionEntryNode implements NodeVisitable {

	public ConnectionNode(ConnectionDescriptor descriptor, TreeNode parent) {
		super(descriptor, parent);
	}

	/** The saved entry; a folder gives itself, for renaming and for the connection manager. */
	public CompletableFuture<ConnectionDescriptor> loadConnection() {
		// Same as getFutureDescriptor: the returned future is already complete.
		return loadDescriptor();
	}

	/** Whether the saved connection is read when asked for (not at hand in the node). */
	public boolean isAsync() {
		// Always false: loadDescriptor answers from the node or the store at once.
		return false;
	}

	public CompletableFuture<ConnectionDescriptor> getFutureDescriptor() {
		return loadDescriptor();
	}

	@Override
	public IconKey getIcon() {
		// A saved entry that is neither a folder nor an SqlConnection gets the ServerSql icon.
		return isFolder() ? IconKey.OpenConnectionsTreeFolder
				: getDescriptor() instanceof SqlConnection ? IconKey.OpenConnectionsTreeSQLConnection : IconKey.ServerSql;
	}

	@Override
	public void accept(NodeVisitor visitor) {
		visitor.visitConnectionNode(this);
	}
}
