/*
 * On selection, empties the host's items collection directly; nothing here refreshes a viewer
 * afterwards.
 */
package t3.eldanex.gui.resources;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ClearSelectionListener extends SelectionAdapter {
	final ResourcePaneHost state;
	ClearSelectionListener(ResourcePaneHost inState) {
		state = inState;
	}

	@Override
	public void widgetSelected(SelectionEvent se) {
		state.items.clear();
	}
}
