package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.connlist.ViewNode;

/**
 * "Edit View": opens the selected view's definition in the aggregation editor.
 */
class EditViewSelectionListener extends SelectionAdapter {
	final ViewContextMenu owner;

	EditViewSelectionListener(ViewContextMenu owner) {
		this.owner = owner;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		// Only a ViewNode as first selection is edited; a null or any other first selection does
		// nothing.
		if (owner.tab.getFirstSelected() instanceof ViewNode view) {
			owner.appWindow.getTreeHelper().editViewFromItem(view);
		}
	}
}
