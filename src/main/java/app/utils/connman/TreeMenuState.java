package app.utils.connman;

import java.util.List;

import app.queries.tree.AccessManagerFolderNode;
import app.queries.tree.LocalResourcesNode;
import app.queries.tree.TreeNode;

/**
 * What the selection of the Connection Manager's tree allows: the tool bar and the context menu
 * enable their items from one such snapshot.
 */
class TreeMenuState {
	/** At least one entry is selected. */
	final boolean hasSelection;
	/** Exactly one entry is selected. */
	final boolean singleSelection;
	/**
	 * Unlike hasSelection, this and the following flags ignore enabled.
	 */
	final boolean folderSelected;
	final boolean groupSelected;
	/** An entry of a shared folder (Team Sharing) is selected. */
	final boolean sharedSelected;
	/** Nothing outside the user's own (local) connections is selected. */
	final boolean localSelected;
	/** A connection held by the Access Manager is selected: it cannot be changed here. */
	final boolean readOnly;
	/** The selected entries may be changed. */
	final boolean modifiable;

	TreeMenuState(AbstractConnectionManager owner, boolean enabled) {
		FilterPanel tree = owner.connectionTree;
		// With no tree, the state is built from an empty selection and no node.
		List<ConnectionDescriptor> items = tree == null ? List.of() : tree.getSelectedItems();
		TreeNode node = tree == null ? null : tree.getSelectedNode();
		TreeNode root = node == null ? null : node.getRoot();

		// Only these two flags honor enabled. The rest describe the selection even when the tree
		// is disabled.
		hasSelection = enabled && !items.isEmpty();
		singleSelection = enabled && items.size() == 1;
		folderSelected = items.stream().anyMatch(ConnectionDescriptor::isFolder);
		groupSelected = items.stream().anyMatch(ConnectionDescriptor::isGroup);
		// Shared if any item is a shared folder, or if the node's root is neither local nor the
		// Access Manager folder.
		sharedSelected = items.stream().anyMatch(ConnectionDescriptor::isSharedFolder)
				|| (root != null && !(root instanceof LocalResourcesNode) && !(root instanceof AccessManagerFolderNode));
		// Having no selected node counts as local.
		localSelected = root == null || root instanceof LocalResourcesNode;
		readOnly = root instanceof AccessManagerFolderNode;
		// A connection entry must also be editable. Any other node, or no node, is modifiable
		// unless it is read-only.
		modifiable = !readOnly && (node == null || node.isEditable() || !(node instanceof app.queries.tree.ConnectionEntryNode));
	}
}
