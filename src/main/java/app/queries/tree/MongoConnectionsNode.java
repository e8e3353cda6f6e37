/*
 * Folder of connection nodes backed by the default MongoConnectionManager, which is handed to
 * RemoteNode. Its label joins "My" or "Shared" with the child count, for example "My connections
 * (3)". canContain accepts only SharedConnectionNode, and visitors get visitConnectionsFolder.
 */
package app.queries.tree;

import app.utils.connman.MongoConnectionManager;
import t3.utils.gui.icons.IconKey;

public class MongoConnectionsNode extends RemoteNode implements NodeVisitable {
    public MongoConnectionsNode(ContainerNode parent) {
        super(parent, MongoConnectionManager.getDefaultManager());
    }

    @Override
    public String getName() {
        return (isMyResources() ? "My" : "Shared") + " connections (" + getChildCount() + ")";
    }

    @Override
    public IconKey getIcon() {
        return IconKey.FolderConnections;
    }

    @Override
    public boolean canContain(TreeNode node) {
        return node instanceof SharedConnectionNode;
    }

    @Override
    public void accept(NodeVisitor visitor) {
        visitor.visitConnectionsFolder(this);
    }
}
