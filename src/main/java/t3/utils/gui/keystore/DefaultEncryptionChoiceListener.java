package t3.utils.gui.keystore;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * The default-encryption choice: the master password fields are not needed with it.
 */
class DefaultEncryptionChoiceListener extends SelectionAdapter {
	final EncryptionPreferencePage page;

	DefaultEncryptionChoiceListener(EncryptionPreferencePage page) {
		this.page = page;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		// Runs on every selection event of the default radio button and recomputes whether the
		// password fields are enabled.
		page.updatePasswordFieldsEnabled();
	}
}
