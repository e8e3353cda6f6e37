package app.queries.tree;

import java.util.concurrent.CompletableFuture;

import app.utils.connman.ConnectionDescriptor;
import app.utils.connman.ConnectionSettings;
import t3.utils.gui.icons.IconKey;

/**
 * A saved MongoDB connection, or a folder of them, in the resource tree. A connection opens on a
 * double click; its menu edits, deletes and quick-shares it.
 */
public class SharedConnectionNode extends ConnectionEntryNode implements NodeVisitable {

	public SharedConnectionNode(ConnectionDescriptor descriptor, TreeNode parent) {
		super(descriptor, parent);
	}

	/** The saved connection (for a folder: a new connection in it, for the connection dialogs). */
	public CompletableFuture<ConnectionSettings> loadConnection() {
		// Needs a RemoteNode above the node. For a folder, the new connection is created under the
		// folder's id.
		return loadDescriptor().thenApply(d -> d instanceof ConnectionSettings settings ? settings
				: (ConnectionSettings) getFolder().getStore().createConnection(d.getId()));
	}

	/** The saved connection to open; null for a folder. */
	public CompletableFuture<ConnectionSettings> fetchConnection() {
		// Reads the store again; a folder gives null.
		return loadDescriptor().thenApply(d -> d instanceof ConnectionSettings settings ? settings : null);
	}

	public ConnectionSettings getSettings() {
		// Uses the node's own descriptor without reading again; a folder gives null.
		return getDescriptor() instanceof ConnectionSettings settings ? settings : null;
	}

	@Override
	public IconKey getIcon() {
		return isFolder() ? IconKey.OpenConnectionsTreeFolder : IconKey.OpenConnectionsTreeConnection;
	}

	@Override
	public void accept(NodeVisitor visitor) {
		visitor.visitSharedConnection(this);
	}
}
