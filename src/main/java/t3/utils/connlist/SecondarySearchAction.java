package t3.utils.connlist;

import t3.utils.swt.SearchAction;

/**
 * The find key in the search field or results: goes back to the tree.
 */
class SecondarySearchAction implements SearchAction {
	final TreeViewerHolder holder;

	SecondarySearchAction(TreeViewerHolder holder) {
		this.holder = holder;
	}

	@Override
	public void execute() {
		// Pairs with PrimarySearchAction, which focuses the search field.
		holder.tree.forceFocus();
	}
}
