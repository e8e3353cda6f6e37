package t3.eldanex.mongodb.app;

import t3.utils.crypto.MasterKey;
import t3.utils.gui.keystore.KeyConverterListener;

/**
 * Preferences > Security: when the key store is given up for the default encryption, the password
 * of the application's network proxy goes back to the default encryption too.
 */
class SearchPanelHandler implements KeyConverterListener {

	@Override
	public void convertPasswords(MasterKey oldKey, MasterKey newKey) {
		// Same re-encryption as QueryPanelHandler; here newKey is the default encryption key the
		// store falls back to.
		HistoryPanelHandler.reencryptProxyPassword(oldKey, newKey);
	}
}
