package t3.eldanex.mongodb.app;

import t3.utils.crypto.MasterKey;
import t3.utils.crypto.secret.PasswordReencryptor;
import t3.utils.gui.keystore.MasterKeyListener;
import t3.utils.settings.ai.NetworkSettings;

/**
 * Preferences > Security: when the stored secrets move from the default encryption to a key store
 * with a master password, the password of the application's network proxy moves with them (the
 * connections, AI keys and tasks are converted by the page itself).
 */
class HistoryPanelHandler implements MasterKeyListener {

	@Override
	public void convertPasswords(MasterKey oldKey, MasterKey newKey) {
		reencryptProxyPassword(oldKey, newKey);
	}

	/** Encrypts the saved proxy password, if there is one, again under the new key. */
	static void reencryptProxyPassword(MasterKey oldKey, MasterKey newKey) {
		NetworkSettings settings = NetworkSettings.getInstance();
		// With no saved proxy password there is nothing to encrypt again.
		if (settings.getProxyPassword().isSet()) {
			// Host, port and user are written back unchanged; only the password is replaced by its
			// copy under the new key.
			settings.setProxy(settings.getProxyHost(), settings.getProxyPort(), settings.getProxyUser(),
					PasswordReencryptor.reencrypt(settings.getProxyPassword(), oldKey, newKey));
		}
	}
}
