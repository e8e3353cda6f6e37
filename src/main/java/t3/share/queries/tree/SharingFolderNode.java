package t3.share.queries.tree;

import app.queries.tree.ContainerNode;
import app.share.QuickShareRecipient;
import t3.share.queries.ItemSource;

/**
 * Root of a folder of resources kept outside the local store (a team-shared folder or a local git
 * repository): a container node that builds its child folders when it is set up.
 */
public abstract class SharingFolderNode extends ContainerNode implements ItemSource {

    protected SharingFolderNode(String displayName, QuickShareRecipient recipient) {
        super(displayName, recipient);
    }

    /** Whether the folder's content is shared with others. */
    public abstract boolean isShared();

    /** Builds the child folders. */
    protected void initialize() {
        // Builds the children through refresh, so a subclass changes this by overriding refresh or
        // this method.
        refresh();
    }
}
