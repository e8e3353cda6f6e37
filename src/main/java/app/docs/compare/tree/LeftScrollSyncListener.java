package app.docs.compare.tree;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Tree;

/**
 * Scrolls the other tree to the row shown at the top of this one when a scroll bar of the
 * left tree moves.
 */
class LeftScrollSyncListener extends SelectionAdapter {

	final ComparisonController controller;
	final Tree from;
	final Tree to;

	LeftScrollSyncListener(ComparisonController controller, Tree from, Tree to) {
		this.controller = controller;
		this.from = from;
		this.to = to;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		// Aligns the other tree's top row with this one's; does nothing while either tree is
		// disposed or the other is empty.
		controller.syncTrees(from, to);
	}
}
