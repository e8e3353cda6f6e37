package t3.eldanex.gui.resources;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/** Shows the members and their rights of the shared folder selected in the My resources pane. */
class ManageAccessSelectionListener extends SelectionAdapter {

	final MyResourcesPane pane;

	ManageAccessSelectionListener(MyResourcesPane pane) {
		this.pane = pane;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		if (pane.resourceTree != null) {
			pane.resourceTree.openFolderView(pane.resourceTree.getSelectedFolder());
		}
	}
}
