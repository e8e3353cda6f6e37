package t3.utils.docsview.edit;

import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;

/**
 * Shows the edit dialog's inputs again when its shell comes to the front.
 */
class ShellActivationListener extends ShellAdapter {

	final ValueDialog owner;

	ShellActivationListener(ValueDialog owner) {
		this.owner = owner;
	}

	@Override
	public void shellActivated(ShellEvent e) {
		// Reruns the validator, so the OK state is brought up to date when the dialog returns to
		// the front.
		owner.updateState();
	}
}
