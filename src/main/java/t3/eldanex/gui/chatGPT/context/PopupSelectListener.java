/*
 * Runs the popup's primary action on each selection, ignoring the event's details, so every widget
 * using this listener triggers the same action.
 */
package t3.eldanex.gui.chatGPT.context;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class PopupSelectListener extends SelectionAdapter {

final ContextPopup popup;

PopupSelectListener(ContextPopup popup) {
	this.popup = popup;
}

@Override
public void widgetSelected(SelectionEvent e) {
	popup.runPrimaryAction();
}
}
