/*
 * Folder that lists tasks as TaskNode children, kept in a LinkedHashMap keyed by DataItem so they
 * stay in the order the repository lists them. refresh rebuilds the map from the repository's
 * top-level items under my resources; elsewhere the map stays empty. getName and getChildren only
 * read the map, so they show the last refresh, and "My tasks (0)" until the first one, because the
 * constructor does not refresh.
 */
package app.queries.tree;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import t3.model.DataItem;
import t3.tasks.TaskRepository;
import t3.utils.gui.icons.IconKey;

public class TaskFolderNode extends QueryContainer implements NodeVisitable {

    protected final Map children = new LinkedHashMap<>();

    public TaskFolderNode(ContainerNode parent) {
        super(parent);
    }

    private List<DataItem> loadTasks() {
        if (isMyResources()) {
            return TaskRepository.getInstance().listChildren(null);
        } else {
            return Collections.emptyList();
        }
    }

    @Override
    public void refresh() {
        children.clear();
        // Equal DataItems collapse into one entry: the later node replaces the earlier one but
        // keeps its first position.
        loadTasks().forEach(dataItem -> children.put(dataItem, new TaskNode(dataItem, this)));
    }

    @Override
    public String getName() {
        return (isMyResources() ? "My" : "Shared") + " tasks (" + children.size() + ")";
    }

    @Override
    public IconKey getIcon() {
        return IconKey.FolderTasks;
    }

    @Override
    public Collection getChildren() {
        return children.values();
    }

    @Override
    public boolean canContain(TreeNode node) {
        return node instanceof TaskNode;
    }

    @Override
    public void accept(NodeVisitor visitor) {
        visitor.visitTasksFolder(this);
    }
}
