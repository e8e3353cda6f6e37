package app.queries.tree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.jface.viewers.TreeViewer;

import app.utils.FeatureFlag;
import t3.git.LocalGitRepo;
import t3.git.RepositoryRegistry;
import t3.sharing.client.QuickShareService;
import t3.sharing.folders.SharedFolder;
import t3.sharing.folders.SharedFoldersService;
import t3.sharing.invites.InviteManager;
import t3.utils.swt.SwtUtils;

/**
 * The content of a resource tree: its roots (the local resources; with Team Sharing the shared
 * folders, the invites and the quick shares received; with Git integration the local git
 * repositories) and their children. Listeners hear when a shared folder (or, with nulls, the whole
 * tree) was read again.
 */
public class TreeModel extends AbstractTreeProvider {

	private final TreeViewer viewer;
	private final List<BiConsumer<SharedFolderNode, String>> refreshListeners = new CopyOnWriteArrayList<>();

	public TreeModel(TreeViewer viewer) {
		this.viewer = viewer;
	}

	/** Builds the roots anew from the stores, then shows them. */
	public void reload() {
		List<TreeNode> roots = new ArrayList<>();
		// The local resources root is always present and always first.
		roots.add(new LocalResourcesNode(null));
		if (FeatureFlag.TEAM_SHARING.isEnabled()) {
			List<SharedFolder> folders = SharedFoldersService.INSTANCE.getSharedFolders();
			for (SharedFolder folder : folders) {
				roots.add(new SharedFolderNode(folder, null));
			}
			// The placeholder appears only when the list is empty, so with Team Sharing on the
			// tree always shows either shared folders or this node.
			if (folders.isEmpty()) {
				roots.add(new TeamSharingNode(this));
			}
			if (!InviteManager.INSTANCE.getInvites().isEmpty()) {
				roots.add(new InvitesNode());
			}
			if (!QuickShareService.INSTANCE.getQuickShares().isEmpty()) {
				roots.add(new SharedResourceNode());
			}
		}
		if (FeatureFlag.GIT_INTEGRATION.isEnabled()) {
			// The registry is loaded again on every reload, before its list is read.
			RepositoryRegistry.INSTANCE.loadRepositories();
			for (Object entry : RepositoryRegistry.INSTANCE.getLocalRepositories()) {
				// Each entry is cast to a Pair of two strings; an entry of another type throws
				// ClassCastException and ends the reload before the roots are swapped.
				Pair<?, ?> repository = (Pair<?, ?>) entry;
				// A repository has the folders of a shared folder; its queries are kept in its folder.
				roots.add(new LocalGitRepo(null, (String) repository.getLeft(), (String) repository.getRight()));
			}
		}
		if (FeatureFlag.ACCESS_MANAGER.isEnabled()) {
			roots.add(new AccessManagerFolderNode(null));
		}
		// The roots are built outside the lock and swapped in one step, so getRootNodes never sees
		// a half-built list.
		synchronized (items) {
			items.clear();
			items.addAll(roots);
		}
		refreshViewer();
	}

	/** Reads the shared folders from the share server again, then rebuilds the roots. */
	void reloadSharedFolders() {
		// Marked outdated first, so reload reads the folders from the share server instead of the
		// cache.
		SharedFoldersService.INSTANCE.setCacheOutdated();
		reload();
		// Null for both arguments tells listeners that the whole tree was rebuilt.
		notifyRefresh(null, null);
	}

	/** Reads the children of every root again (the roots stay), then shows them. */
	public void refresh() {
		getRootNodes().forEach(TreeNode::refresh);
		refreshViewer();
	}

	private void refreshViewer() {
		// The viewer is touched only on the display thread; with no input set nothing is shown, so
		// there is nothing to refresh.
		SwtUtils.runOnDisplay(viewer.getControl(), () -> {
			if (viewer.getInput() != null) {
				viewer.refresh();
			}
		});
	}

	public List<TreeNode> getRootNodes() {
		synchronized (items) {
			// A copy, so callers can iterate while reload swaps the roots.
			return new ArrayList<>(items);
		}
	}

	public void addRefreshListener(BiConsumer<SharedFolderNode, String> listener) {
		refreshListeners.add(listener);
	}

	public void removeRefreshListener(BiConsumer<SharedFolderNode, String> listener) {
		refreshListeners.remove(listener);
	}

	/** Tells the listeners that the folder (null: the whole tree) was read again. */
	public void notifyRefresh(SharedFolderNode folder, String resourceId) {
		refreshListeners.forEach(listener -> listener.accept(folder, resourceId));
	}

	@Override
	public Object[] getElements(Object inputElement) {
		// Hidden roots stay in the model but are left out of the viewer.
		return getRootNodes().stream().filter(node -> !node.isHidden()).toArray();
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		if (!(parentElement instanceof TreeNode node)) {
			return new Object[0];
		}
		// The children are copied before filtering. Children that are not TreeNodes are always
		// kept.
		return ((List<?>) new ArrayList<>(node.getChildren())).stream()
				.filter(child -> !(child instanceof TreeNode treeNode) || !treeNode.isHidden())
				.toArray();
	}

	@Override
	public Object getParent(Object element) {
		return element instanceof TreeNode node ? node.getParent() : null;
	}

	@Override
	public boolean hasChildren(Object element) {
		// A node that is not expandable shows no expand arrow, even when it has children.
		return element instanceof TreeNode node && node.isExpandable() && node.hasChildren();
	}

	public void expand(Object node) {
		viewer.setExpandedState(node, true);
	}

	public void collapse(Object node) {
		viewer.setExpandedState(node, false);
	}

	public void expandRecursively() {
		// Acts on every selected node, down to all levels.
		Arrays.stream(viewer.getStructuredSelection().toArray()).forEach(node -> viewer.expandToLevel(node, TreeViewer.ALL_LEVELS));
	}

	public void collapseRecursively() {
		Arrays.stream(viewer.getStructuredSelection().toArray()).forEach(node -> viewer.collapseToLevel(node, TreeViewer.ALL_LEVELS));
	}
}
