package app.queries.tree;

import app.share.QuickShareRecipient;
import t3.share.queries.tree.SharingFolderNode;
import t3.sharing.folders.SharedFolder;
import t3.utils.gui.icons.IconKey;

/**
 * A team-shared folder in the resource tree, with its connection, task and query folders. What the
 * user may do with it depends on his role in the folder.
 */
public class SharedFolderNode extends SharingFolderNode implements NodeVisitable, ConnectionContainerNode {

	private final SharedFolder sharedFolder;

	public SharedFolderNode(SharedFolder sharedFolder, QuickShareRecipient resourceType) {
		super(sharedFolder.getName(), resourceType);
		this.sharedFolder = sharedFolder;
		// Runs after sharedFolder is set, so anything initialize reaches through this node sees
		// the folder.
		initialize();
	}

	public SharedFolder getSharedFolder() {
		return sharedFolder;
	}

	@Override
	public SharedFolder getConnection() {
		return sharedFolder;
	}

	/** Whether the user administers the folder (renames, deletes it and manages its members). */
	@Override
	public boolean isShared() {
		// Both isShared and canManageMembers go by the admin flag.
		return sharedFolder.isAdmin();
	}

	public boolean canManageMembers() {
		return sharedFolder.isAdmin();
	}

	/** Whether the user may add, change and remove the resources of the folder. */
	public boolean canEditContent() {
		return sharedFolder.canEdit();
	}

	/** The MongoDB connection the folder's queries open on: the first one of the folder; null for none. */
	public Object getConnectionInfo() {
		MongoConnectionsNode connections = getMongoNode();
		if (connections == null) {
			return null;
		}
		// Looks only at the top level of the connections folder, in child order. It returns the id
		// text from getCacheKey, not the settings.
		return connections.getChildren().stream()
				.filter(SharedConnectionNode.class::isInstance)
				.map(node -> ((SharedConnectionNode) node).getCacheKey())
				.findFirst().orElse(null);
	}

	/** Shared folders are not the user's own resources. */
	@Override
	public boolean isMyResources() {
		return false;
	}

	@Override
	public IconKey getIcon() {
		return IconKey.TeamSharingFolder;
	}

	@Override
	public void accept(NodeVisitor visitor) {
		visitor.visitNodeType(this);
	}
}
