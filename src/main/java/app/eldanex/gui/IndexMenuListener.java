/*
 * Sets the text, enabled state and drop shortcut of the index menu items each time the menu opens,
 * from the connection and the index states of the tree's current selection.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;

import t3.utils.keys.KeyBindings;
import t3.utils.actions.MenuAction;
import t3.utils.gui.ActionMenuItem;
import t3.utils.swt.SwtUtils;

class IndexMenuListener extends MenuAdapter {
	
	final ActionMenuItem newItem;
	final ActionMenuItem deleteItem;
	final ActionMenuItem copyItem;
	final ActionMenuItem dropItem;
	final ActionMenuItem hideItem;
	final ActionMenuItem unhideItem;
	
	final ShellMenuBar owner;
	
	IndexMenuListener(ShellMenuBar owner, ActionMenuItem newItem, ActionMenuItem deleteItem, ActionMenuItem copyItem, ActionMenuItem dropItem, ActionMenuItem hideItem, ActionMenuItem unhideItem) {
		this.owner = owner;
		this.newItem = newItem;
		this.deleteItem = deleteItem;
		this.copyItem = copyItem;
		this.dropItem = dropItem;
		this.hideItem = hideItem;
		this.unhideItem = unhideItem;
	}
	
	@Override
	public void menuShown(MenuEvent event) {
		OpenConnectionsTreeView tree = owner.appWindow.getTreeView();
		ConnectionOptions options = tree.getConnectionModel().getIndexStates().buildStateForList(Selection.of(tree.getSelectedData()));
		// Every item stays disabled without an active connection or with no selected tree item.
		boolean valid = owner.hasActiveConnection() && tree.getSelectedItems().length > 0;
		
		newItem.setEnabled(valid && options.mutableExtended);
		deleteItem.setEnabled(valid && options.showIndexDocAction);
		// showReview switches the copy and drop labels to the plural form.
		SwtUtils.setText(copyItem, "Cop&y " + (options.showReview ? "Indexes" : "Index"));
		SwtUtils.setEnabled(copyItem, valid && options.showIndexHint);
		dropItem.setText("Drop " + (options.showReview ? "Indexes" : "Index"));
		dropItem.setEnabled(valid && options.showDocumentAction);
		// The drop shortcut is attached only while the menu is shown and is cleared again in
		// menuHidden.
		KeyBindings.applyAccelerator(dropItem, MenuAction.MAIN_MENU_INDEX_DROP);
		
		hideItem.setText("Hide Index");
		// Hide and unhide both need showReview off and mutableExtended on; ocultable then enables
		// exactly one of the two.
		hideItem.setEnabled(valid && !options.showReview && options.mutableExtended && options.ocultable);

		unhideItem.setText("Unhide Index");
		unhideItem.setEnabled(valid && !options.showReview && options.mutableExtended && !options.ocultable);
	}
	
	@Override
	public void menuHidden(MenuEvent event) {
		dropItem.setAccelerator(0);
	}
	
}
