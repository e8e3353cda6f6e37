/*
 * Refreshes the shared feature tour each time the watched control changes: a resize calls update
 * with true, and a move calls update with false.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;

import t3.eldanex.gui.tour.FeatureTour;

class SidebarResizeListener implements ControlListener {
	final CollectionTab layoutController;

	SidebarResizeListener(CollectionTab layoutController) {
		this.layoutController = layoutController;
	}

	@Override
	public void controlMoved(ControlEvent ce) {
		FeatureTour.getInstance().update(false);
	}

	@Override
	public void controlResized(ControlEvent ce) {
		FeatureTour.getInstance().update(true);
	}
}
