package t3.eldanex.mongodb.app;

import t3.utils.crypto.MasterKey;
import t3.utils.gui.keystore.PrivateKeyListener;

/**
 * Preferences > Security: when the master password of the key store changes, the password of the
 * application's network proxy is encrypted under the new key.
 */
class QueryPanelHandler implements PrivateKeyListener {

	@Override
	public void convertPasswords(MasterKey oldKey, MasterKey newKey) {
		// Both key-store listeners share this one re-encryption, so the proxy password follows any
		// master key change.
		HistoryPanelHandler.reencryptProxyPassword(oldKey, newKey);
	}
}
