package t3.eldanex.gui.resources;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import app.queries.tree.ConnectionNode2;

class ControllerSyncListener extends SelectionAdapter {
	final MyResourcesPane owner;
	ControllerSyncListener(MyResourcesPane inOwner) { owner = inOwner; }
	@Override public void widgetSelected(SelectionEvent e1) {
		// A null tree makes this a no-op. Otherwise the selected node is refreshed even if it is
		// null.
		if (owner.resourceTree != null) {
			ConnectionNode2 treeNode = owner.resourceTree.getSelectedNode();
			owner.resourceTree.refreshNode(treeNode);
		}
	}
}
