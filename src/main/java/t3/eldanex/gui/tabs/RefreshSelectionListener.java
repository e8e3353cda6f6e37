/*
 * Menu listener that refreshes its document tab when selected, then logs a debug line.
 */
package t3.eldanex.gui.tabs;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.pmw.tinylog.Logger;

class RefreshSelectionListener extends SelectionAdapter {
	final AbstractDocumentTab tab;

	RefreshSelectionListener(AbstractDocumentTab tab) {
		this.tab = tab;
	}

	@Override
	public void widgetSelected(SelectionEvent evt) {
		tab.refresh();
		Logger.debug("All refreshed");
	}
}
