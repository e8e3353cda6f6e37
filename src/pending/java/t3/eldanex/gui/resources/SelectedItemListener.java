/*
 * On selection, adds the host's currently selected item to its items viewer. When getSelectedItem
 * is empty, nothing happens.
 */
package t3.eldanex.gui.resources;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class SelectedItemListener extends SelectionAdapter {
	final ResourcePaneHost state;
	SelectedItemListener(ResourcePaneHost inState) {
		state = inState;
	}

	@Override
	public void widgetSelected(SelectionEvent se) {
		// Add the currently selected item, if any
		state.getSelectedItem().ifPresent(item -> {
			state.itemsViewer.addItem(item);
		});
	}
}
