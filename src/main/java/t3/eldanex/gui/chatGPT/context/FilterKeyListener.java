package t3.eldanex.gui.chatGPT.context;

import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;

/** Forwards key presses in the popup's filter field to {@link ContextPopup#onFilterKey}. */
class FilterKeyListener extends KeyAdapter {

	final ContextPopup popup;

	FilterKeyListener(ContextPopup popup) {
		this.popup = popup;
	}

	@Override
	public void keyPressed(KeyEvent e) {
		popup.onFilterKey(e);
	}
}
