package app.docs.compare.tree;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.ScrollBar;

/**
 * Moves the target's vertical scroll bar with the source's (where the trees scroll by bar).
 */
class VerticalScrollSyncListener extends SelectionAdapter {

	final ScrollBar targetBar;
	final ScrollBar sourceBar;
	final ComparisonController controller;

	VerticalScrollSyncListener(ScrollBar targetBar, ScrollBar sourceBar, ComparisonController controller) {
		this.targetBar = targetBar;
		this.sourceBar = sourceBar;
		this.controller = controller;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		// The position is copied unscaled, then the controller is told so the connector lines
		// follow.
		targetBar.setSelection(sourceBar.getSelection());
		controller.onScroll();
	}
}
