package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.connlist.CollectionDetailNode;

/**
 * Shows the details of a history menu item when it is selected.
 *
 */
class ItemSelectListener extends SelectionAdapter {

		
	/**
	 * The node is fixed at construction; each history menu item gets its own listener.
	 */
	final CollectionDetailNode item;

	/**
	 * instantiates a new ItemSelectListener
	 * 
	 * @param menu the owning menu
	 * @param node the node of the menu item
	 */
	ItemSelectListener(
			final CollectionHistoryMenu menu, 
			final CollectionDetailNode node) {
		
		this.owner = menu;
		this.item = node;
	}

	/**
	 * See {@link ItemSelectListener class docs}.
	 */
	@Override
	public void widgetSelected(final SelectionEvent e) {
		// The tree helper is looked up on each selection through the owning menu's app window.
		owner.appWindow.getTreeHelper().openCollectionHistory(item.getCollection());
	}

	/**
	 * The menu that owns this listener.
	 */
	final CollectionHistoryMenu owner;
}
