package app.queries.tree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import app.utils.connman.ConnectionDescriptor;
import app.utils.connman.MongoConnectionManager;
import app.utils.connman.ConnectionStore;
import t3.git.LocalGitRepo;
import t3.utils.connman.lookup.ConnectionLookup;

/**
 * A folder of saved connections inside a container: the connections of one connection store that
 * belong to the container (the user's own ones at the top of the store, or those of the store folder
 * kept for a shared folder or a git repository), with their folders.
 */
public abstract class RemoteNode extends QueryContainer {

	private final ConnectionStore store;
	/**
	 * Guarded by its own lock. getChildren here reads this list, not QueryContainer's maps.
	 */
	private final List<TreeNode> nodeList = new ArrayList<>();

	protected RemoteNode(ContainerNode parent, ConnectionStore store) {
		super(parent);
		this.store = store;
	}

	public ConnectionStore getStore() {
		return store;
	}

	/** The container whose connections the folder lists. */
	public TreeNode getSource() {
		return getParent();
	}

	/** The node of one saved connection or folder of the store: MongoDB ones and SQL ones. */
	TreeNode createNode(ConnectionDescriptor descriptor, TreeNode parent) {
		// Picks the node class from the store: MongoConnectionManager gives SharedConnectionNode,
		// any other store gives ConnectionNode.
		return store instanceof MongoConnectionManager ? new SharedConnectionNode(descriptor, parent)
				: new ConnectionNode(descriptor, parent);
	}

	/**
	 * The store folder the container's connections are kept in (the one named after the shared
	 * folder, repository or other container); null for the top of the store, which holds the user's
	 * own connections. A git repository's is read again from the repository's folder.
	 */
	ConnectionDescriptor findStoreFolder() {
		TreeNode source = getSource();
		// No source is treated like the local root: the top of the store.
		if (source instanceof LocalResourcesNode || source == null) {
			return null;
		}
		ConnectionLookup lookup = store.getLookup();
		// Containers other than a repository are looked up by their name.
		return source instanceof LocalGitRepo repository ? lookup.getGitFolder(repository) : lookup.getFolder(source.getName());
	}

	/** Whether the container has connections of its own in the store (a folder, or the top). */
	private boolean hasStoreFolder() {
		// The local root always counts, even with no folder, because its connections sit at the
		// top of the store.
		return getSource() instanceof LocalResourcesNode || findStoreFolder() != null;
	}

	@Override
	public void refresh() {
		synchronized (nodeList) {
			nodeList.clear();
			if (hasStoreFolder()) {
				// Looks the folder up a second time; for the top it is null.
				ConnectionDescriptor folder = findStoreFolder();
				UUID folderId = folder == null ? null : folder.getId();
				for (ConnectionDescriptor descriptor : store.getAllNodes()) {
					// The user's own connections leave out the store folders of shared folders and
					// repositories, which their own containers list.
					if (Objects.equals(folderId, descriptor.getParentId()) && !descriptor.isSharedFolder()) {
						nodeList.add(createNode(descriptor, this));
					}
				}
			}
		}
	}

	/** The nodes of the connections and folders of the store folder below the given one. */
	List<TreeNode> childrenOf(ConnectionDescriptor folder, TreeNode parent) {
		List<TreeNode> result = new ArrayList<>();
		for (ConnectionDescriptor descriptor : store.getAllNodes()) {
			// The folder must have an id. Entries with a null parent id never match. The nodes are
			// new on each call.
			if (folder.getId().equals(descriptor.getParentId())) {
				result.add(createNode(descriptor, parent));
			}
		}
		return result;
	}

	@Override
	public Collection getChildren() {
		synchronized (nodeList) {
			return new ArrayList<>(nodeList);
		}
	}

	/** Removes the store folder of the container (with its connections), for a container that goes away. */
	public void remove() {
		// Deletes the whole store folder with its contents. For the local root there is no folder,
		// so nothing is deleted.
		ConnectionDescriptor folder = findStoreFolder();
		if (folder != null) {
			store.delete(List.of(folder));
		}
	}
}
