/*
 * Saves the connection tree's top-level nodes into a descriptor under "connectionNodes" and
 * rebuilds them from it. saveState stores each node's own state map plus an "expanded" flag;
 * restoreState queues one UI task per saved entry that restores the node, adds it to the app's
 * connections, re-expands it and refreshes the tree.
 */
package app.eldanex.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.eclipse.swt.widgets.TreeItem;

import app.utils.StateMap;
import t3.utils.connlist.ConnectionTreeNode;
import t3.utils.state.CompositeKind;
import t3.utils.state.Restorable;
import t3.utils.swt.SwtUtils;

/**
 * Saves and restores the connection tree's nodes and their expansion state.
 */
final class TreeStateStore {

	private final OpenConnectionsTreeView tree;
	private final AppWindow appWindow;
	private final org.eclipse.jface.viewers.TreeViewer treeViewer;

	TreeStateStore(OpenConnectionsTreeView tree, AppWindow appWindow, org.eclipse.jface.viewers.TreeViewer treeViewer) {
		this.tree = tree;
		this.appWindow = appWindow;
		this.treeViewer = treeViewer;
	}

	public void saveState(OpenConnectionsTreeDescriptor state) {
		
		List<Map> connList = new ArrayList<>();
		// Only root items are read, so child nodes keep no state of their own here.
		for (TreeItem item : tree.getTree().getItems()) {
			Object data = item.getData();
			if (data instanceof ConnectionTreeNode) {
				ConnectionTreeNode connListItem = (ConnectionTreeNode) data;
				StateMap connListState = new StateMap(
						connListItem.getState().toMap());
				connListState.setValue("expanded", item.getExpanded());
				connList.add(connListState.toMap());
			}
		}
		
		state.setValue("connectionNodes", connList);
	}

	@SuppressWarnings("unchecked")
	public void restoreState(OpenConnectionsTreeDescriptor state) {
		
		final List<Map<String, Object>> connMap = (List<Map<String, Object>>) state.getValue("connectionNodes");
		connMap.stream().map(StateMap::new).forEach(cState -> {
			
			// Each entry is restored in its own async task, so restoring starts after the current
			// UI event and runs in saved order.
			SwtUtils.asyncExec(tree.getTree(), () -> {
			final CompositeKind pairs = new CompositeKind();
			
			final ConnectionTreeNode item =
					Restorable.restore(ConnectionTreeNode.class, cState.toMap(), pairs);
			
			if (item != null) {
				
				appWindow.getMongoApp().getConnections().add(item);
				// The nested async task runs after this task's refreshTree call, so the viewer
				// already shows the node when it is expanded.
				if ((Boolean) cState.getValue("expanded")) {
					SwtUtils.asyncExec(tree.getTree(), () -> {treeViewer.setExpandedState(item, true);});
				}
				
				
				
				UUID 
					port = item.getConnection().getUuid();
				
				appWindow.getMongoApp().onConnectionRestored(port);
				// Restored tabs waiting for this connection take it.
				ConnectionTreeUtils.closeConnectionTabs(item.getConnection());
			}
			// The tree is refreshed even when the restore returned null.
			tree.refreshTree(true);
		});});
	}
}
