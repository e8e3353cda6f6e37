package app.queries.tree;

import app.utils.connman.MongoConnectionManager;
import t3.utils.gui.icons.IconKey;

/** The MongoDB connections that Access Manager provides, in their folder of the resource tree. */
public class AccessResourcesNode extends RemoteNode {

	public AccessResourcesNode(AccessManagerFolderNode parent) {
		// Lists the MongoDB connection store. Its connections are found through the parent, as
		// RemoteNode.findStoreFolder does.
		super(parent, MongoConnectionManager.getInstance());
	}

	@Override
	public String getName() {
		// Counts only the top-level entries, as of the last refresh.
		return "Connections (" + getChildCount() + ")";
	}

	@Override
	public IconKey getIcon() {
		return IconKey.FolderConnections;
	}
}
