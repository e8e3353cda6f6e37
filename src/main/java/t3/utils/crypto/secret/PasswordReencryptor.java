package t3.utils.crypto.secret;

import t3.utils.crypto.MasterKey;

/**
 * Moves a stored secret from one master key to another.
 */
public final class PasswordReencryptor {

	private PasswordReencryptor() {
	}

	/** The same secret encrypted under newKey; an empty value stays empty. */
	public static SecureValue reencrypt(SecureValue value, MasterKey oldKey, MasterKey newKey) {
		// A null or unset value gives a new empty value, never null.
		if (value == null || !value.isSet()) {
			return new SecureValue();
		}
		// oldKey must be the key the value was encrypted with, or this throws
		// IllegalStateException.
		char[] plain = oldKey.decrypt(value.getEncrypted());
		try {
			return new SecureValue(newKey.encrypt(plain));
		} finally {
			// The plain characters are wiped even when encrypting fails.
			java.util.Arrays.fill(plain, '\0');
		}
	}
}
