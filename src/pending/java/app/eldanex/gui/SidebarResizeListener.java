package app.eldanex.gui;

import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;

import t3.eldanex.gui.layout.LayoutState;

/**
 * Moves update the layout state with false, resizes with true.
 */
class SidebarResizeListener implements ControlListener {
	final CollectionTab layoutController;

	SidebarResizeListener(CollectionTab layoutController) {
		this.layoutController = layoutController;
	}

	@Override
	public void controlMoved(ControlEvent ce) {
		LayoutState.instance().update(false);
	}

	@Override
	public void controlResized(ControlEvent ce) {
		LayoutState.instance().update(true);
	}
}
