package t3.eldanex.gui.resources;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/** Reads the resources of the My resources pane again (the refresh button). */
class RefreshPaneSelectionListener extends SelectionAdapter {

	final MyResourcesPane pane;

	RefreshPaneSelectionListener(MyResourcesPane pane) {
		this.pane = pane;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		// The same refresh the pane runs after a shared folder is created.
		pane.refreshPane();
	}
}
