package t3.utils.gui.keystore;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * The key-store choice: warns what switching does (the choice can be taken back), then offers the
 * master password fields.
 */
class KeyStoreChoiceListener extends SelectionAdapter {
	final EncryptionPreferencePage page;

	KeyStoreChoiceListener(EncryptionPreferencePage page) {
		this.page = page;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		// Confirmation runs first, so the password fields follow whatever choice stands after the
		// warning.
		page.confirmSwitchToKeyStore();
		page.updatePasswordFieldsEnabled();
	}
}
