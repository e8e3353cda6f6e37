package app.docs.compare.tree;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * Tells the comparison that one of its trees scrolled, so the connector lines follow.
 */
class ScrollWheelListener implements Listener {

	final ComparisonController controller;

	ScrollWheelListener(ComparisonController controller) {
		this.controller = controller;
	}

	@Override
	public void handleEvent(Event event) {
		// Only tells the view; the rows of the two trees are not realigned here.
		controller.onScroll();
	}
}
