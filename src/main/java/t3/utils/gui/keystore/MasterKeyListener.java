package t3.utils.gui.keystore;

import t3.utils.crypto.MasterKey;

/**
 * Told when the stored secrets move from the default encryption to the master-password key store, so that secrets kept elsewhere are encrypted again under the new key.
 */
public interface MasterKeyListener {

	/**
	 * Receives the default-encryption key first and the key-store key second.
	 */
	void convertPasswords(MasterKey oldKey, MasterKey newKey);
}
