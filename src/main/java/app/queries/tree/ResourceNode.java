/*
 * Tree node for one shared resource. The resource is either held directly or looked up by id in
 * the resource store on each access. equals and hashCode use the cache key, which is the
 * resource's metadata id read at construction, together with the node's class. Children are a map
 * from resource to node, filled on refresh from the nearest enclosing query container and returned
 * sorted by the shared resource ordering. Content is fetched on demand, and the quick-share
 * actions reach the quick-share manager only when the held resource is a quick share.
 */
package app.queries.tree;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import t3.eldanex.gui.saved.QueryContext;
import t3.share.QuickShare;
import app.share.QuickShareRecipient;
import t3.share.ResourceMetadata;
import t3.share.ResourceOrdering;
import t3.share.resources.QuickShareManager;
import t3.share.resources.SharedResource;
import t3.share.store.ResourceStore;
import app.utils.connman.ConnectionStatus;
import t3.utils.gui.icons.IconKey;

public class ResourceNode extends TreeNode implements NodeVisitable {
    protected final Map<SharedResource, TreeNode> children = new LinkedHashMap<>();

    private final SharedResource resource;
    private final String resourceId;
    /**
     * Null when the resource could not be resolved at construction, so two such nodes of one class
     * compare equal.
     */
    private final String cacheKey;

    public ResourceNode(SharedResource resource, String resourceId, TreeNode owner) {
        super(owner);
        this.resource = resource;
        this.resourceId = resourceId;
        // Passing true stops construction from triggering the parent's refresh when the id is not
        // in the store.
        this.cacheKey = Optional.ofNullable(resolveResource(true))

            .map(SharedResource::getMetadata)

            .map(ResourceMetadata::getId)
            .orElse(null);
    }

    public String getCacheKey() {
        return cacheKey;
    }

    public SharedResource getResource() {
        return resolveResource(false);
    }

    /**
     * A resource given at construction is returned as is; otherwise it is looked up by resourceId
     * on every call. A failed lookup refreshes the parent, unless suppressed or there is no
     * parent, and still returns null.
     */
    protected SharedResource resolveResource(boolean suppressMissingResourceRefresh) {
        if (resource == null) {
            SharedResource resource = ResourceStore.INSTANCE.getResource(resourceId);
            if (resource == null && !suppressMissingResourceRefresh && getParent() != null) {
                getParent().refresh();
            }


            return resource;
        } else {
            return resource;
        }
    }

    /**
     * Fetches the resource content asynchronously and caches it in the model.
     *
     * @return a CompletableFuture that will complete with the resource contents if available
     * or null if the resource or its content is not available
     */
    public CompletableFuture fetchContentAsync() {
        SharedResource resource = getResource();
        if (resource == null) {
            return CompletableFuture.completedFuture(null);
        }

        if (resource.getContent() != null) {
            return CompletableFuture.completedFuture(resource.getContent());
        }

        // Content not yet loaded is cached by the store on the default async executor; a null from
        // the store completes the future with null.
        return CompletableFuture.supplyAsync(() -> {
            SharedResource fresh = ResourceStore.INSTANCE
                .ensureResourceContentIsCached(resource);
            if (fresh == null) {
                return null;
            }
            return fresh.getContent();
        });
    }

    /** A folder of resources holds others (it opens and closes); a resource opens. */
    @Override
    public boolean isResource() {
        return isFolder();
    }

    public boolean isFolder() {
        return getMetadata().isFolder();
    }

    /** The saved query the node stands for, once loaded; null for a folder. */
    @Override
    public Object getContent() {
        SharedResource resource = getResource();
        return resource == null || isFolder() ? null : resource.getContent();
    }

    public boolean canEdit() {
        return isEditable();
    }

    /** The saved query or folder the node stands for, read when needed; null when it is gone. */
    public CompletableFuture<QueryContext> loadRecord() {
        SharedResource resource = getResource();
        // A folder's stored content is used as is, while a query's content may be fetched; either
        // way, anything that is not a QueryContext becomes null.
        CompletableFuture content = isFolder()
                ? CompletableFuture.completedFuture(resource == null ? null : resource.getContent())
                : fetchContentAsync();
        return content.thenApply(c -> c instanceof QueryContext record ? record : null);
    }

    @Override

    public boolean isEditable() {
        // With no enclosing query container the node counts as editable; otherwise the container
        // decides.
        QueryContainer container = findContainer();
        return container == null || container.isEditable();
    }

    public boolean isQuickShare() {
        // This and the quick-share actions check only the resource given at construction, so a
        // node built from an id alone is never a quick share.
        return resource instanceof QuickShare;
    }

    public void acceptQuickShare() {
        if (resource instanceof QuickShare quickShare) {
            QuickShareManager.INSTANCE.acceptQuickShare(quickShare);
        }
    }

    public void declineQuickShare() {
        if (resource instanceof QuickShare quickShare) {
            QuickShareManager.INSTANCE.declineQuickShare(quickShare);
        }
    }

    public void showQuickShareDetails() {
        if (resource instanceof QuickShare quickShare) {
            QuickShareManager.INSTANCE.showQuickShareDetails(quickShare);
        }
    }

    @Override

    public String getName() {

        SharedResource resource = getResource();
        if (resource == null) {
            return null;
        }
        return resource.getName();
    }

    @Override
    public boolean hasChildren() {
        return !children.isEmpty();
    }

    @Override
    public Collection getChildren() {
        // Sorts on every call by resource, using the shared ordering's comparator, and returns a
        // new list of nodes.
        return children.entrySet().stream()
            .sorted(Map.Entry.comparingByKey(
                ResourceOrdering.INSTANCE.getComparator()))

            .map(Map.Entry::getValue)
            .toList();
    }

    @Override
    public boolean isHidden() {
        return this.getMetadata().isHidden();
    }

    public ResourceMetadata getMetadata() {
        SharedResource resource = getResource();
        if (resource == null) {
            // A missing resource gives fresh empty metadata instead of null, so isFolder, isHidden
            // and getStatus need no null check.
            return new ResourceMetadata();
        }
        return resource.getMetadata();
    }

    public ConnectionStatus getStatus() {

        return ConnectionStatus.of(this.getMetadata()
            .getStatusCode());

    }

    /**
     * Walks up through resource-node parents to the first query container; any other parent, or
     * none, ends the search with null.
     */
    private QueryContainer findContainer() {
        TreeNode owner = getParent();
        if (owner instanceof QueryContainer) {
            return (QueryContainer) owner;
        }

        owner = getParent();
        if (owner instanceof ResourceNode) {
            ResourceNode folder = (ResourceNode) owner;
            return folder.findContainer();
        }

        return null;
    }

    @Override
    public void refresh() {
        // Without an enclosing container nothing is cleared and the old children stay; otherwise
        // the container supplies this node's child map, and each child is then refreshed in turn.
        QueryContainer folder = findContainer();
        if (folder == null) {
            return;
        }
        children.clear();
        children.putAll(folder.findChild(this));

        children.values().forEach(TreeNode::refresh);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        if (o == null || getClass() != o.getClass()) return false;
        ResourceNode that = (ResourceNode) o;
        return Objects.equals(getCacheKey(), that.getCacheKey());
    }

    @Override
    public int hashCode() {
        // Includes the class so the hash agrees with equals, which also requires the same class.
        return Objects.hash(getCacheKey(), getClass());
    }

    @Override

    public IconKey getIcon() {
        SharedResource resource = getResource();
        return resource == null ? null : resource.getIcon();
    }

    public QuickShareRecipient getHandle() {

        SharedResource resource = getResource();
        return resource == null ? null : resource.getHandle();
    }

    @Override
    public void accept(NodeVisitor visitor) {
        visitor.visitResourceNode(this);
    }
}
