package app.queries.tree;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import app.utils.connman.ConnectionDescriptor;

/**
 * A saved connection, or a folder of them, in a connection folder of the resource tree. A folder
 * lists the entries of the store kept in it.
 */
public abstract class ConnectionEntryNode extends TreeNode {

	private final ConnectionDescriptor descriptor;

	ConnectionEntryNode(ConnectionDescriptor descriptor, TreeNode parent) {
		super(parent);
		this.descriptor = descriptor;
	}

	public ConnectionDescriptor getDescriptor() {
		return descriptor;
	}

	/** The connection folder the entry is listed in. */
	RemoteNode getFolder() {
		// Walks up to the nearest RemoteNode. The result is null when there is none above, and
		// every caller here handles that.
		TreeNode node = getParent();
		while (node != null && !(node instanceof RemoteNode)) {
			node = node.getParent();
		}
		return (RemoteNode) node;
	}

	public boolean isFolder() {
		return descriptor.isFolder();
	}

	/** Folders hold other entries (they expand); connections open. */
	@Override
	public boolean isResource() {
		return isFolder();
	}

	/** Whether the user may change the entry: when he may change the connection folder it is in. */
	public boolean canEdit() {
		RemoteNode folder = getFolder();
		// With no connection folder above, the entry is not editable.
		return folder != null && folder.canEdit();
	}

	@Override
	public boolean isEditable() {
		return canEdit();
	}

	/** The id of the saved entry, as text. */
	public String getCacheKey() {
		return descriptor.getIdString();
	}

	public String getConnectionId() {
		return descriptor.getConnectionId();
	}

	/** The saved entry as its store holds it now (read again, for it may have been changed). */
	CompletableFuture<ConnectionDescriptor> loadDescriptor() {
		RemoteNode folder = getFolder();
		// Falls back to the node's own descriptor when there is no folder or the store no longer
		// finds the id. The future is already complete, so no background work is done.
		ConnectionDescriptor current = folder == null ? null : folder.getStore().findNode(descriptor.getId());
		return CompletableFuture.completedFuture(current == null ? descriptor : current);
	}

	@Override
	public void refresh() {
	}

	@Override
	public String getName() {
		return descriptor.getName();
	}

	@Override
	public boolean hasChildren() {
		// Builds the full child list, which means a pass over the whole store on each call.
		return isFolder() && !getChildren().isEmpty();
	}

	@Override
	public Collection getChildren() {
		RemoteNode folder = getFolder();
		if (!isFolder() || folder == null) {
			return Collections.emptyList();
		}
		// Each call makes new node objects. Equality by class and id keeps them matching the items
		// already in the viewer.
		return folder.childrenOf(descriptor, this);
	}

	@Override
	public boolean equals(Object o) {
		// The same id under two node classes does not make equal nodes.
		return o != null && o.getClass() == getClass() && Objects.equals(getCacheKey(), ((ConnectionEntryNode) o).getCacheKey());
	}

	@Override
	public int hashCode() {
		return Objects.hash(getClass(), getCacheKey());
	}
}
