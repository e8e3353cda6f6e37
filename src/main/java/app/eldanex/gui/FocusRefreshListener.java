/*
 * On focus gained, calls runOverallFocus on the owner's own owner; the target composite is kept
 * but not read here.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;

class FocusRefreshListener extends FocusAdapter {

	final CollationOptionsComposite target;
	final ComboSettingRow owner;


	FocusRefreshListener(ComboSettingRow owner, CollationOptionsComposite target) {
		this.owner = owner;
		this.target = target;
	}

	@Override
	public void focusGained(FocusEvent e) {
		owner.owner.runOverallFocus();
	}

}
