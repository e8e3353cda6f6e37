/*
 * Keeps the host tab's search-index control sized to the host shell whenever a control this
 * listener is registered on is resized.
 */
package t3.eldanex.gui.chatGPT.context;

import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.graphics.Rectangle;

/** Resizes the search-index table when the tab shell changes size. */
class CanvasResizeListener extends ControlAdapter {

	final UndockableTab host;

	CanvasResizeListener(UndockableTab host) {
		this.host = host;
	}

	@Override
	public void controlResized(ControlEvent event) {
		// Uses the shell's outer bounds, trim included, not the resized control's size, so the
		// target follows the shell whichever control raised the event.
		final Rectangle shellBounds = host.shell.getBounds();
		int width = shellBounds.width;
		int height = shellBounds.height;

		eldanex.gui.chatGPT.AiHelperUtils.setSize(host.searchIndex, width, height);
	}

}
