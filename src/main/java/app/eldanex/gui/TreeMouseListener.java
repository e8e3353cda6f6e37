package app.eldanex.gui;

import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.TreeItem;

import t3.utils.connlist.ConnectionTreeNode;

/**
 * Mouse click listener for connection tree.
 *
 */
class TreeMouseListener extends MouseAdapter {
	
	/**
	 * This tree that has been clicked on
	 */
	final OpenConnectionsTreeView treeView;
	
	/**
	 * Sole constructor.
	 * 
	 * @param self the parent tree container
	 */
	TreeMouseListener(OpenConnectionsTreeView self) {
		this.treeView = self;
	}
	
	/**
	 * Activates the element under the cursor, or nothing if there is none.
	 */
	@Override
	public void mouseDoubleClick(MouseEvent evt) { 
		// getCell returns null when the double click lands outside any cell; onItemActivated then
		// receives null.
		ViewerCell cell = treeView.treeViewer.getCell(new Point(evt.x, evt.y));
		Object target = cell != null ? cell.getElement() : null;
		treeView.onItemActivated(target);
	}
	
	/**
	 * A middle click on a connection node unregisters that node.
	 */
	public void mouseUp(MouseEvent evt) {
		// Button 2 is the middle mouse button in SWT.
		if ((evt.button == 2)) {
			Point mousePosition = new Point(evt.x,evt.y);
			TreeItem hovered = treeView.tree.getItem(mousePosition);
			// Only connection nodes qualify; middle clicks on child nodes or empty space do
			// nothing.
			if (hovered != null && hovered.getData() instanceof ConnectionTreeNode)
				treeView.unregisterSelected(new Object[] {hovered.getData()});
		}
	}
	
	/**
	 * Focuses the tree and notifies the refresher on any mouse down.
	 */
	public void mouseDown(MouseEvent evt) {
		// Focus is taken first so the tree becomes the keyboard target before the stats tooltip
		// is closed.
		treeView.tree.setFocus();
		// Every mouse down closes an open stats tooltip, so it does not cover the clicked item.
		treeView.refresher.hideTooltip();
	}

}
