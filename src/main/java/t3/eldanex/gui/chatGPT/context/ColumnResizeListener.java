package t3.eldanex.gui.chatGPT.context;

import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.widgets.TreeColumn;

/** Keeps the popup tree's single column as wide as the tree. */
class ColumnResizeListener extends ControlAdapter {

	final ContextPopup popup;
	final TreeColumn column;

	ColumnResizeListener(ContextPopup popup, TreeColumn column) {
		this.popup = popup;
		this.column = column;
	}

	@Override
	public void controlResized(ControlEvent e) {
		// Runs on every resize, so the column follows the tree as it both grows and shrinks.
		popup.fitColumn(column);
	}
}
