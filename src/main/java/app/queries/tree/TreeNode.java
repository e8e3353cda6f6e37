/*
 * Base type of all tree nodes. It holds a parent link and declares the name, icon, child and
 * resource queries that subclasses implement. Several answers walk up the parent chain.
 * isMyResources is true at a root and otherwise taken from the parent, getRoot returns the topmost
 * ancestor, and findOwnerRoot returns the nearest ContainerNode, which may be the node itself.
 * dispatch passes a visitor only to NodeVisitable nodes and otherwise does nothing.
 */
package app.queries.tree;

import com.google.common.base.Strings;

import java.util.Collection;
import java.util.Objects;

import t3.git.LocalGitRepo;
import t3.utils.gui.icons.IconKey;

public abstract class TreeNode {

    private TreeNode parent;

    protected TreeNode(TreeNode parent) {
        this.parent = parent;
    }

    public TreeNode getParent() {
        return parent;
    }

    protected void setParentIfAbsent(TreeNode existing, TreeNode node) {
        // An existing parent wins. setParentIfAbsent(p, folder) keeps p, and only
        // setParentIfAbsent(null, folder) takes folder.
        this.parent = existing == null ? node : existing;
    }

    public abstract void refresh();

    public abstract String getName();

    public abstract IconKey getIcon();

    public abstract boolean hasChildren();

    public abstract Collection getChildren();

    public abstract boolean isResource();

    public boolean isExpandable() {
        return true;
    }

    public boolean isEditable() {
        return false;
    }

    /** Whether the node is left out of the tree. */
    public boolean isHidden() {
        return false;
    }

    /** What the node holds: a saved item's query, a folder's container; null for none. */
    public Object getContent() {
        return null;
    }

    boolean sameAs(TreeNode w) {
        boolean equalIcons = Objects.equals(getIcon(), w.getIcon());
        // Null names count as empty, and names are compared trimmed and ignoring case, so "Tasks "
        // matches "tasks" when the icons are equal.
        boolean equalNames = Strings.nullToEmpty(getName()).trim().equalsIgnoreCase(Strings.nullToEmpty(w.getName()).trim());
        return equalIcons && equalNames;
    }

    public boolean isMyResources() {
        return getParent() == null || getParent().isMyResources();
    }

    public boolean isBookmark() {
        return findOwnerRoot() instanceof LocalGitRepo;
    }

    public TreeNode getRoot() {
        TreeNode parent = getParent();
        return parent == null ? this : parent.getRoot();
    }

    ContainerNode findOwnerRoot() {
        TreeNode self = this;
        if (self instanceof ContainerNode) return (ContainerNode) self;
        var parent = getParent();
        // The climb stops at the first ContainerNode ancestor, or yields null when no node in the
        // chain is one.
        return parent instanceof ContainerNode ? (ContainerNode) parent : (parent == null ? null : parent.findOwnerRoot());
    }

    public void dispatch(NodeVisitor visitor) {
        TreeNode self = this;
        if (self instanceof NodeVisitable) ((NodeVisitable) self).accept(visitor);
    }
}
