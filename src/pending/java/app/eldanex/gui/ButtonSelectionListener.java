/*
 * Calls the owner's execute on each widget selection; default selection (for example, pressing
 * Enter) does nothing.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ButtonSelectionListener extends SelectionAdapter {
	final ActionTarget owner;

	ButtonSelectionListener(ActionTarget owner) {
		this.owner = owner;
	}

	@Override
	public void widgetSelected(SelectionEvent se) {
		owner.execute();
	}
}
