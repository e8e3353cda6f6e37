/*
 * On any selection, rebuilds the connections tree and then has its drop handler refresh its
 * selection, in that order.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class WindowSelectionListener extends SelectionAdapter {

		final OpenConnectionsTreeView window;

		WindowSelectionListener(OpenConnectionsTreeView window) {
			this.window = window;
		}

		@Override
		public void widgetSelected(SelectionEvent e) {
			window.updateTree();
			window.dropHandler.refreshSelection();
		};

}
