/*
 * Keeps the owning OptionsPage's checked field equal to its check box state after each selection
 * by the user.
 */
package app.utils.connman;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class CheckSelectionListener extends SelectionAdapter {

	final OptionsPage owner;

	CheckSelectionListener(OptionsPage owner) {
		this.owner = owner;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {

		owner.checked = owner.checkBox.getSelection();
	}
}
