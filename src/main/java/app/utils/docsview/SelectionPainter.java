/*
 * Draws the tree's selected rows itself while the tree's selection state is active, and leaves
 * drawing to the platform otherwise.
 */
package app.utils.docsview;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

import t3.utils.gui.ColorUtils;

class SelectionPainter implements Listener {

	final DragHost treeView;
	
	SelectionPainter(DragHost tView) {
		this.treeView = tView;
	}
	
	@Override
	public void handleEvent(Event event) {
		
		if (!treeView.selectionState.isActive()){
			return;
		}
		
		// The hot flag is cleared even on rows that are not selected, so hovering adds no
		// highlight while the painter is active.
		event.detail &= ~SWT.HOT;
		if ((event.detail & SWT.SELECTED) == 0) return;
		GC gc = event.gc;
		gc.setForeground(ColorUtils.getSelectionForeground());
		gc.setBackground(ColorUtils.getSelectionBackground());
		Rectangle rect = event.getBounds();

		// Filled one pixel higher than the bounds, with the same height.
		gc.fillRectangle(rect.x, rect.y-1, rect.width, rect.height);
		
		// Clearing SELECTED stops the default selection drawing from painting over this fill.
		event.detail &= ~SWT.SELECTED;

	}
}
