/*
 * Folder of saved queries whose refresh rebuilds a tree of item nodes from a flat list of
 * resources. collectItems chooses the source from the parent and ownership. refresh removes
 * duplicates by metadata id and creates one node per resource. It then sets each node's parent
 * from its parent id, with this folder also passed, and keeps as direct children only the nodes
 * whose parent is this folder. getName counts the non-hidden resources from the last refresh.
 */
package app.queries.tree;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import t3.eldanex.gui.query.items.QueryItemProvider;
import t3.eldanex.gui.querybuilder.QueryBuilderItemProvider;
import t3.eldanex.gui.resources.ResourceItemProvider;
import t3.eldanex.gui.resources.ResourceRepositories;
import t3.eldanex.gui.resources.ShareableItem;
import t3.eldanex.gui.view.ViewItemProvider;
import t3.share.resources.SharedResource;
import t3.git.LocalGitRepo;
import t3.utils.general.GeneralItemProvider;
import t3.utils.gui.icons.IconKey;

public class QueryFolderNode extends QueryContainer implements NodeVisitable {
    public QueryFolderNode(ContainerNode owner) {
        super(owner);
    }

    /**
     * A git repository's folder gathers the items saved in its folder; other owned folders gather
     * items from the local providers. Others assume the parent is a ConnectionContainerNode and
     * keep only resources whose object id, in hex, is listed on the connection.
     */
    private List<SharedResource> collectItems() {
        List<SharedResource> items = new ArrayList<>();
        if (this.getParent() instanceof LocalGitRepo repository) {
            ShareableItem.inFile(repository.getQueriesFile()).forEach(__ -> items.add(__.toResource()));
        } else if (this.isOwned()) {
            // List order follows the provider order here, which sets the order of nodes built
            // later.
            List<ShareableItem> sourceItems = new ArrayList<>();
            sourceItems.addAll(ResourceItemProvider.getInstance().getShareableItems());
            sourceItems.addAll(QueryItemProvider.getInstance()
                .getShareableItems());
            sourceItems.addAll(GeneralItemProvider.getInstance().getShareableItems());
            sourceItems.addAll(ViewItemProvider.getInstance()
                .getShareableItems());
            sourceItems.addAll(QueryBuilderItemProvider.getInstance()
                .getShareableItems());
            sourceItems.forEach(__ -> items.add(__.toResource()));
        } else {
            // Resources with no object id are dropped before the id lookup.
            List ids = ((ConnectionContainerNode) this.getParent())
                .getConnection()
                .getSharedResourceIds();
            ResourceRepositories.getAllResources()
                .stream()
                .filter(item -> item.getObjectId() != null)
                .filter(item -> ids.contains(item.getObjectId()
                    .toHexString()))
                .forEach(items::add);
        }
        return items;
    }

    @Override
    public void refresh() {
        // Keyed by metadata id in insertion order, so two items with id "q1" leave one entry: the
        // later item, in the earlier item's position.
        Map<String, SharedResource> itemsMap = new LinkedHashMap<>();
        this.collectItems().forEach(__ -> itemsMap.put(__.getMetadata()
            .getId(), __));
        nodes.clear();
        // Every node is created before any parent is set, so a child listed before its parent can
        // still find the parent's node.
        itemsMap.values().forEach(__ -> nodes.put(__, __.createNode(null)));

        // itemsMap.get of the parent id gives the parent resource, and nodes.get of that gives its
        // node; an id not in itemsMap yields a null resource.
        nodes.forEach((key, value) -> value.setParentIfAbsent(
            nodes.get(itemsMap.get(key.getMetadata()
                .getParentId())), this));
        children.clear();
        // Only nodes whose parent ended up as this folder become direct children; the rest hang
        // under other nodes.
        synchronized (nodes) {
            nodes.entrySet().stream()
                .filter(__ -> __.getValue()
                    .getParent() == this)
                .forEach(__ -> children.put(__.getKey(), __.getValue()));
        }
        // Each top-level child refreshes itself, and a ResourceNode does this by asking its
        // enclosing container for its own children.
        children.values().forEach(TreeNode::refresh);
    }

    @Override

    public String getName() {
        // For example, five resources with two hidden give "My queries (3)" for an owned folder
        // and "Shared queries (3)" otherwise.
        synchronized (nodes) {
            return (this.isOwned() ? "My" : "Shared") + " queries (" + nodes.keySet().stream()
                .filter(__ -> !__.getMetadata()
                    .isHidden())
                .count() + ")";
        }
    }

    @Override

    public IconKey getIcon() {
        return IconKey.FolderBookmarks;
    }

    @Override
    public boolean accepts(TreeNode child) {
        return child instanceof ItemNode;
    }

    @Override
    public void accept(NodeVisitor visitor) {
        visitor.visitQueryFolder(this);
    }
}
