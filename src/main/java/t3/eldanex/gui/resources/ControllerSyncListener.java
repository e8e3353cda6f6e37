package t3.eldanex.gui.resources;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import app.queries.tree.SharedFolderNode;

class ControllerSyncListener extends SelectionAdapter {
	final MyResourcesPane owner;
	ControllerSyncListener(MyResourcesPane inOwner) { owner = inOwner; }
	@Override public void widgetSelected(SelectionEvent e1) {
		// A null tree makes this a no-op. Otherwise the selected folder's access view is opened;
		// with no folder selected it opens nothing.
		if (owner.resourceTree != null) {
			SharedFolderNode treeNode = owner.resourceTree.getSelectedFolder();
			owner.resourceTree.openFolderView(treeNode);
		}
	}
}
