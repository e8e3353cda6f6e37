package t3.utils.gui.keystore;

import t3.utils.crypto.MasterKey;

/**
 * Told when the master password of the key store changes, so that secrets kept elsewhere are encrypted again under the new key.
 */
public interface PrivateKeyListener {

	/**
	 * Given both keys, so each secret can be decrypted with oldKey and encrypted again with
	 * newKey.
	 */
	void convertPasswords(MasterKey oldKey, MasterKey newKey);
}
