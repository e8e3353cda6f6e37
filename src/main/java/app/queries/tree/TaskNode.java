/*
 * Node wrapping a task DataItem. Children are not cached: each getChildren call asks
 * TaskRepository for the item's children and wraps them in new TaskNodes. hasChildren repeats that
 * query, and refresh has nothing to reload. Equality joins the DataItem with the parent. The same
 * item under two parents gives two distinct nodes, while freshly built children equal earlier ones
 * for the same item and parent.
 */
package app.queries.tree;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

import t3.model.DataItem;
import t3.tasks.TaskRepository;
import t3.utils.gui.icons.IconKey;

public class TaskNode extends TreeNode implements NodeVisitable {

    private final DataItem resource;

    public TaskNode(DataItem resource, TreeNode parent) {
        super(parent);
        this.resource = resource;
    }

    public String getId() {
        return String.valueOf(getResource().getId());
    }

    public DataItem getResource() {
        return resource;
    }

    /** The task (or folder of tasks) the node stands for. */
    public DataItem getTask() {
        return resource;
    }

    public boolean isFolder() {
        return resource.isCollection();
    }

    @Override
    public void refresh() {
    }

    @Override
    public String getName() {
        return resource.getName();
    }

    @Override
    public IconKey getIcon() {
        return resource.getIcon();
    }

    @Override
    public Collection getChildren() {
        // Children are listed only when the item reports isResource; every other item is a leaf.
        if (resource.isResource()) {
            return TaskRepository.
                    getInstance()
                    .listChildren(resource.getKey()).stream().map(item -> new TaskNode(item, this)).toList();
        } else
            return Collections.emptyList();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof TaskNode other)) return false;
        // Requires a non-null parent on this node, because getParent().equals is called directly.
        return Objects.equals(resource, other.resource) && getParent().equals(other.getParent());
    }

    @Override
    public int hashCode() {
        return Objects.hash(resource, getParent());
    }

    @Override
    public boolean isResource() {
        return resource.isResource();
    }

    @Override
    public boolean hasChildren() {
        // Builds the whole child list only to test whether it is empty.
        return !getChildren().isEmpty();
    }

    @Override
    public void accept(NodeVisitor visitor) {
        visitor.visitResource(this);
    }
}
