package app.eldanex.gui;

import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;

/**
 * Shows the global toolbar's tooltip popup while the pointer rests on a tool.
 */
class ToolBarTooltipTracker extends MouseTrackAdapter {

	@Override
	public void mouseHover(MouseEvent e) {
		// SWT reports a hover only once the pointer rests, so passing over tools shows nothing.
		GlobalToolBar.showTooltip(e);
	}

	@Override
	public void mouseExit(MouseEvent e) {
		// Leaving the tool hides the popup.
		GlobalToolBar.hideTooltip();
	}
}
