/*
 * Container for local resources: it is always owned and uses the local folder icon. It refreshes
 * in its constructor, so its folders exist once it is built, and visitors handle it as a
 * connection.
 */
package app.queries.tree;

import app.share.QuickShareRecipient;
import t3.utils.gui.icons.IconKey;

public class LocalResourcesNode extends ContainerNode implements NodeVisitable {
    private static final String LOCAL_NAME = "Local resources";

    public LocalResourcesNode(QuickShareRecipient resourceType) {
        super(LOCAL_NAME, resourceType);
        refresh();
    }

    @Override
    public boolean isOwned() {
        return true;
    }

    @Override

    public IconKey getIcon() {

        return IconKey.LocalFolder;
    }

    @Override
    public void accept(NodeVisitor visitor) {
        visitor.visitConnection(this);
    }
}
