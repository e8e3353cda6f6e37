package t3.utils.gui.preferences.model;

import java.util.ArrayList;
import java.util.List;

import t3.utils.gui.panels.SearchablePanel;

/**
 * A node of the preferences tree: its key, the panel it shows and its child nodes, which get this
 * node as their parent.
 */
public class PathNode {

    private final NodeKey key;
    private final SearchablePanel panel;
    private final List<PathNode> children;
    private PathNode parent;

    public PathNode(NodeKey key, SearchablePanel panel) {
        this(key, panel, List.of());
    }

    public PathNode(NodeKey key, SearchablePanel panel, List children) {
        this.key = key;
        this.panel = panel;
        // The list is copied, so later changes to the caller's list leave this node alone.
        // Elements must be PathNodes, or the loop below fails with a ClassCastException.
        this.children = new ArrayList<PathNode>(children);
        for (PathNode child : this.children) {
            // A child given to two nodes keeps the last one as its parent.
            child.parent = this;
        }
    }

    public NodeKey getKey() {
        return key;
    }

    public SearchablePanel getPanel() {
        return panel;
    }

    public String getName() {
        return key.getCategoryName();
    }

    public String getDisplayString() {
        return key.getDisplayString();
    }

    public List<PathNode> getChildren() {
        return children;
    }

    public boolean hasChildren() {
        return !children.isEmpty();
    }

    public PathNode getParent() {
        return parent;
    }

    public boolean hasParent() {
        return parent != null;
    }

    /**
     * A page of settings, as opposed to a section that gathers pages.
     */
    public boolean isDefault() {
        return !hasChildren();
    }
}
