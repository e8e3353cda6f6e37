package t3.utils.connlist;

import t3.utils.swt.SearchAction;

/**
 * The find key in the tree: focuses the search field.
 */
class PrimarySearchAction implements SearchAction {
	final TreeViewerHolder holder;

	PrimarySearchAction(TreeViewerHolder holder) {
		this.holder = holder;
	}

	@Override
	public void execute() {
		// Pairs with SecondarySearchAction, which sends the focus back to the tree.
		holder.searchField.forceFocus();
	}
}
