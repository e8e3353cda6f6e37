package t3.utils.gui.keystore;

import t3.utils.crypto.MasterKey;

/**
 * Told when the stored secrets move back to the default encryption, so that secrets kept elsewhere are encrypted again under the new key.
 */
public interface KeyConverterListener {

	/**
	 * Both keys come together, so each secret can be decrypted with oldKey and encrypted again
	 * with newKey.
	 */
	void convertPasswords(MasterKey oldKey, MasterKey newKey);
}
