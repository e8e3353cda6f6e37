/*
 * Tree filter for a TreeViewer that adds matching on TableNode secondary names and aliases, and
 * can select or reveal nodes. getChildCount ties filtering to expansion state. When a filter
 * becomes active, it stores the currently expanded nodes and expands the matches. When the filter
 * is cleared, it restores the stored set once. The expandAll flag records which of these two
 * states the previous call was in.
 */
package app.utils.connman;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;

import app.eldanex.gui.AppWindow;
import app.share.QuickShareRecipient;
import app.queries.tree.LocalResourcesNode;
import t3.navigator.tree.nodes.TableNode;
import t3.navigator.tree.nodes.TreeFilterSupport;
import app.queries.tree.TreeNode;
import t3.utils.gui.FilterOptions;

public class CompassTreeFilter extends TreeFilterSupport {

	private Set savedExpanded;
	/**
	 * True means no snapshot is pending. False means savedExpanded holds the expansion from before
	 * filtering began.
	 */
	private boolean expandAll = true;

	public CompassTreeFilter(TreeViewer viewer, FilterOptions filterOptions, QuickShareRecipient filterContribProvider) {
		super(AppWindow.getInstance(), viewer, filterContribProvider);
		setFilterOptions(filterOptions);
	}

	@Override
	protected boolean matches(TreeNode element, String pattern) {
		boolean result = super.matches(element, pattern);
		if (element instanceof TableNode tableNode) {
			// A table node also matches when its secondary name or any alias contains the pattern,
			// compared case-insensitively.
			return result || StringUtils.containsIgnoreCase(tableNode.getSecondaryName(), pattern) || tableNode.getAliases().stream().anyMatch(sub -> StringUtils.containsIgnoreCase(sub, pattern));
		}
		return result;
	}

	private Object[] findMatching(Collection nodes) {
		// Visible nodes are chosen by their connection id, not by node identity, so the collection
		// must hold ids.
		return getVisibleNodes().stream().filter(node -> nodes.contains(node.getConnectionId())).toArray();
	}

	public void selectFirstMatch() {
		// Selects the first visible node. If none is visible, it falls back to the first
		// LocalResourcesNode among the roots. If neither exists, the selection stays unchanged.
		getVisibleNodes().stream().findFirst().map(TreeNode.class::cast).or(() -> getRootNodes().stream().filter(LocalResourcesNode.class::isInstance).findFirst()).ifPresent(n -> {
			viewer.setSelection(new StructuredSelection(n));
		});
	}

	public void revealNodes(Collection nodes) {
		List matchingNodes = Arrays.stream(findMatching(nodes)).toList();
		viewer.setSelection(new StructuredSelection(matchingNodes));
		for (Object node : matchingNodes) {
			viewer.reveal(node);
		}
	}

	public int getChildCount() {
		// The first active call snapshots the expansion and clears expandAll. Later active calls
		// only expand matches. The first inactive call afterwards restores the snapshot and sets
		// expandAll back to true.
		if (!filterState.isActive()) {
			if (!expandAll) {
				restoreExpanded(savedExpanded);
			}
			expandAll = true;
			return getVisibleNodes().size();
		}
		if (expandAll) {
			savedExpanded = getExpandedNodes();
			expandAll = false;
		}
		expandMatches();
		return matchedNodes.size();
	}

}
