package t3.navigator.tree.nodes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.viewers.TreeViewer;

import app.eldanex.gui.AppWindow;
import app.queries.tree.AccessManagerFolderNode;
import app.queries.tree.ConnectionEntryNode;
import app.queries.tree.InvitesNode;
import app.queries.tree.LocalResourcesNode;
import app.queries.tree.SharedResourceNode;
import app.queries.tree.TeamSharingNode;
import app.queries.tree.TreeModel;
import app.queries.tree.TreeNode;
import app.share.QuickShareRecipient;
import t3.utils.gui.FilterOptions;

/**
 * The content of a tree of one kind of resource (e.g. the MongoDB connections) that can be filtered
 * by a text: the nodes whose names hold the text stay visible with the folders above them, and are
 * expanded while the filter is on.
 */
public class TreeFilterSupport extends TreeModel {

	protected final AppWindow appWindow;
	protected final TreeViewer viewer;
	private final QuickShareRecipient resourceType;
	protected final FilterState filterState = new FilterState();
	/** The nodes that match the filter text, with the folders above them. */
	protected final Set<TreeNode> matchedNodes = new LinkedHashSet<>();
	private FilterOptions filterOptions = new FilterOptions();

	public TreeFilterSupport(AppWindow appWindow, TreeViewer viewer, QuickShareRecipient resourceType) {
		super(viewer);
		this.appWindow = appWindow;
		this.viewer = viewer;
		this.resourceType = resourceType;
	}

	public void setFilterOptions(FilterOptions filterOptions) {
		this.filterOptions = filterOptions == null ? new FilterOptions() : filterOptions;
	}

	/** The roots of the resource tree, holding only the folder of this tree's kind of resource. */
	@Override
	public void reload() {
		// The base tree is loaded first and then cut down to this tree's kind of resource.
		super.reload();
		// Changed under the items lock, so no other reader sees the list half changed.
		synchronized (items) {
			// The sharing roots are dropped, leaving the local resources.
			items.removeIf(root -> root instanceof TeamSharingNode || root instanceof InvitesNode || root instanceof SharedResourceNode);
			for (int i = 0; i < items.size(); i++) {
				if (items.get(i) instanceof LocalResourcesNode) {
					// Replaced by a node limited to this tree's kind of resource.
					items.set(i, new LocalResourcesNode(resourceType));
				}
			}
		}
		// Shows the changed roots in the viewer.
		refresh();
	}

	/** Sets the filter text (blank: no filter) and works out the matching nodes. */
	public void setPattern(String pattern) {
		// Null or only spaces becomes "", which turns the filter off.
		filterState.pattern = StringUtils.trimToEmpty(pattern);
		// Cleared each time, so no match of an earlier pattern stays.
		matchedNodes.clear();
		if (filterState.isActive()) {
			for (TreeNode node : allNodes()) {
				if (matches(node, filterState.pattern)) {
					// Walks up to the root, so the path to a match is shown: a match in folder B
					// inside A adds the match, B and A.
					for (TreeNode n = node; n != null; n = n.getParent()) {
						matchedNodes.add(n);
					}
				}
			}
		}
	}

	protected boolean matches(TreeNode element, String pattern) {
		String name = StringUtils.defaultString(element.getName());
		// A null name counts as "", which no active pattern matches.
		return filterOptions.isCaseSensitive() ? name.contains(pattern) : StringUtils.containsIgnoreCase(name, pattern);
	}

	/** Whether the node is shown: always without a filter, else when it or a node below it matches. */
	public boolean isVisible(Object node) {
		// The matches are worked out in setPattern, so nodes added after it are shown only once
		// the pattern is set again.
		return !filterState.isActive() || matchedNodes.contains(node);
	}

	/** Every node of the tree, parents before children. */
	public List<TreeNode> allNodes() {
		List<TreeNode> result = new ArrayList<>();
		for (TreeNode root : getRootNodes()) {
			collect(root, result);
		}
		return result;
	}

	private void collect(TreeNode node, List<TreeNode> result) {
		result.add(node);
		// Children that are not tree nodes are left out and not searched.
		for (Object child : getChildren(node)) {
			if (child instanceof TreeNode childNode) {
				collect(childNode, result);
			}
		}
	}

	/** The saved connections and folders that are shown, in tree order. */
	public List<ConnectionEntryNode> getVisibleNodes() {
		List<ConnectionEntryNode> result = new ArrayList<>();
		for (TreeNode node : allNodes()) {
			if (node instanceof ConnectionEntryNode entry && isVisible(entry)) {
				result.add(entry);
			}
		}
		return result;
	}

	/** The folders of saved connections. */
	public List<ConnectionEntryNode> getFolders() {
		// Only folders among the visible nodes, so a filter hides folders without a match below
		// them.
		return getVisibleNodes().stream().filter(ConnectionEntryNode::isFolder).toList();
	}

	public Set<Object> getExpandedNodes() {
		// A snapshot: later expanding or collapsing does not change the returned set.
		return new HashSet<>(Arrays.asList(viewer.getExpandedElements()));
	}

	public void restoreExpanded(Set<?> expanded) {
		// Null collapses every node.
		viewer.setExpandedElements(expanded == null ? new Object[0] : expanded.toArray());
	}

	/** Opens every node that leads to a match. */
	protected void expandMatches() {
		// Only nodes with children can open; every other node is collapsed.
		viewer.setExpandedElements(matchedNodes.stream().filter(this::hasChildren).toArray());
	}

	/** Opens the roots and the connection folders of the local resources (as a tree is first shown). */
	public void expandDefaults() {
		for (TreeNode root : getRootNodes()) {
			// Access manager roots stay closed; level 2 opens a root and its direct children.
			if (!(root instanceof AccessManagerFolderNode)) {
				viewer.expandToLevel(root, 2);
			}
		}
	}

	public void expandAll() {
		viewer.expandAll();
	}

	public void collapseAll() {
		viewer.collapseAll();
	}

	/** The filter text of a tree. */
	public static final class FilterState {

		/**
		 * Never null: setPattern trims null to "".
		 */
		private String pattern = "";

		public boolean isActive() {
			return !pattern.isEmpty();
		}

		public String getPattern() {
			return pattern;
		}
	}
}
