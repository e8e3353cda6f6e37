/*
 * Builds a fixed, non-expandable folder that holds exactly one AccessResourcesNode, rebuilt on
 * each refresh. The constructor calls refresh, so the child exists as soon as the folder is
 * created. findChild returns that child only for the MONGODB_CONNECTION recipient and null for any
 * other recipient. Visitors are routed to visitAccessManager.
 */
package app.queries.tree;

import java.util.function.Consumer;

import app.share.QuickShareRecipient;
import t3.utils.gui.icons.IconKey;

/**
 * Groups Access Manager resources in one location in the GUI tree.
 */
public class AccessManagerFolderNode extends ContainerNode implements NodeVisitable {

    private static final String ACCESS_MANAGER_NAME = "Access Manager Resources";

    /**
     * Replaced on every refresh, so findChild always hands out the child that is currently in the
     * list.
     */
    private AccessResourcesNode resourcesNode;

    public AccessManagerFolderNode(QuickShareRecipient recipient) {
        super(ACCESS_MANAGER_NAME, recipient);
        refresh();
    }

    @Override public void refresh() {
        // Holding the list's lock makes clear, add and child refresh one step for any code that
        // also synchronizes on children, so such readers never see the folder empty.
        synchronized (children) {
            children.clear();
            resourcesNode = new AccessResourcesNode(this);
            children.add(resourcesNode);
            children.forEach((Consumer<TreeNode>) TreeNode::refresh);
        }
    }

    @Override public boolean isMyResources() {
        return false;
    }

    @Override public boolean isExpandable() {
        return false;
    }

    @Override public IconKey getIcon() {
        return IconKey.ManageAccessFolder;
    }

    @Override public QueryContainer findChild(QuickShareRecipient recipient) {
        if (recipient == QuickShareRecipient.MONGODB_CONNECTION) return resourcesNode;
        return null;
    }

    @Override public void accept(NodeVisitor visitor) {
        visitor.visitAccessManager(this);
    }
}
