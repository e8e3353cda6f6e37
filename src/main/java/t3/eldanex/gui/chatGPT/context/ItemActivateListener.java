/*
 * Passes the dialog's current model to its onApply callback on each selection; the model is read
 * when clicked, not at construction.
 */
package t3.eldanex.gui.chatGPT.context;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ItemActivateListener extends SelectionAdapter {

final EditSourceFieldsDialog host;

ItemActivateListener(EditSourceFieldsDialog host) {
	this.host = host;
}

@Override
public void widgetSelected(SelectionEvent e) {
	host.onApply.accept(host.model);
}
}
