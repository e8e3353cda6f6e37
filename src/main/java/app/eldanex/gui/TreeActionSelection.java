package app.eldanex.gui;

import java.util.List;

import t3.utils.connlist.CollectionNode;
import t3.utils.connlist.DatabaseNode;
import t3.utils.connlist.IndexNode;
import t3.utils.connlist.InfoLabelItem;
import t3.utils.connlist.ViewNode;

/**
 * The items of one connection-tree selection that a tree action may work on, by kind; locked items
 * are left out, and a selection of mixed kinds or connections gives none.
 */
final class TreeActionSelection {
	private final ItemListFilter filter;
	private final Object[] selection;

	/**
	 * The array is kept, not copied; each getter filters it again when called.
	 */
	TreeActionSelection(ItemListFilter filter, Object[] selection) {
		this.filter = filter;
		this.selection = selection;
	}

	List<CollectionNode> getSelectedCollections() {
		return filter.filterUnlockedCollections(selection);
	}

	/**
	 * Returns the unlocked view nodes of the selection.
	 */
	List<ViewNode> getSelectedPermissions() {
		return filter.filterUnlockedViews(selection);
	}

	List<InfoLabelItem> getSelectedBuckets() {
		return filter.filterUnlockedInfoItems(selection);
	}

	List<IndexNode> getSelectedIndexes() {
		return filter.filterUnlockedIndexes(selection);
	}

	List<DatabaseNode> getSelectedDatabases() {
		// Database nodes come from filterConnections, not from an unlocked filter.
		return filter.filterConnections(selection);
	}
}
