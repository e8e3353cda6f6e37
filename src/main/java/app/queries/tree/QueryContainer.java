package app.queries.tree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import t3.share.resources.SharedResource;

/**
 * A folder of one kind of resource (connections, queries, tasks) inside a container. It keeps a
 * node per resource ({@link #nodes}) and, of those, the ones directly below it ({@link #children}).
 */
public abstract class QueryContainer extends TreeNode {

	/**
	 * Both maps are guarded by the lock on nodes, including reads of children.
	 */
	protected final Map<SharedResource, TreeNode> nodes = new LinkedHashMap<>();
	protected final Map<SharedResource, TreeNode> children = new LinkedHashMap<>();

	protected QueryContainer(ContainerNode owner) {
		super(owner);
	}

	/** The container the folder belongs to. */
	public ContainerNode getOwner() {
		// The constructor takes only a ContainerNode as parent.
		return (ContainerNode) getParent();
	}

	@Override
	public Object getContent() {
		// The content is the owning container, not this folder.
		return getParent();
	}

	/** Whether the resources are the user's own (local, or of a repository). */
	public boolean isOwned() {
		// False when there is no parent.
		return getParent() instanceof NamedNode owner && owner.isOwned();
	}

	@Override
	public boolean isResource() {
		return false;
	}

	@Override
	public boolean hasChildren() {
		return !getChildren().isEmpty();
	}

	@Override
	public Collection getChildren() {
		synchronized (nodes) {
			return new ArrayList<>(children.values());
		}
	}

	/** The nodes whose parent is the given node. */
	public Map<SharedResource, TreeNode> findChild(ResourceNode parent) {
		Map<SharedResource, TreeNode> result = new LinkedHashMap<>();
		synchronized (nodes) {
			nodes.forEach((resource, node) -> {
				// Compares by identity: only nodes whose parent is that very object are returned.
				if (node.getParent() == parent) {
					result.put(resource, node);
				}
			});
		}
		return result;
	}

	/** Whether the node may be put into this folder. */
	public boolean accepts(TreeNode child) {
		// canContain refuses everything here; subclasses widen it.
		return canContain(child);
	}

	public boolean canContain(TreeNode node) {
		return false;
	}

	/** Whether the user may add to and change the folder: own resources, or a shared folder the user may edit. */
	public boolean canEdit() {
		// && binds tighter than ||. The folder is editable when it is owned, or when its parent is
		// a shared folder whose content the user may edit.
		return isOwned() || getParent() instanceof SharedFolderNode folder && folder.canEditContent();
	}

	@Override
	public boolean isEditable() {
		return canEdit();
	}

	public int getChildCount() {
		return getChildren().size();
	}
}
