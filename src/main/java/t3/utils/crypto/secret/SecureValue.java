package t3.utils.crypto.secret;

import java.util.Arrays;
import java.util.function.Consumer;
import java.util.function.Function;

import t3.utils.crypto.MasterKey;

/**
 * A secret (password, passphrase, token) kept encrypted under the current MasterKey, so that it
 * is never held or stored as plain text; the characters are decrypted on each use.
 */
public final class SecureValue {

	private final byte[] encrypted;

	/** No value. */
	public SecureValue() {
		this.encrypted = null;
	}

	public SecureValue(char[] value) {
		this(value, false);
	}

	/**
	 * @param wipeSource whether the given array is overwritten once it is encrypted
	 */
	public SecureValue(char[] value, boolean wipeSource) {
		// A null or empty array gives no value. Encryption uses the key current now; a value made
		// under another key cannot be read until it is re-encrypted.
		this.encrypted = value == null || value.length == 0 ? null : MasterKey.getCurrent().encrypt(value);
		if (wipeSource && value != null) {
			Arrays.fill(value, '\0');
		}
	}

	public SecureValue(SecureValue other) {
		// The bytes are cloned, so the two values share no array.
		this.encrypted = other == null || other.encrypted == null ? null : other.encrypted.clone();
	}

	/**
	 * Takes the array as given, without a copy.
	 */
	SecureValue(byte[] encrypted) {
		this.encrypted = encrypted;
	}

	byte[] getEncrypted() {
		return encrypted;
	}

	public boolean isSet() {
		return encrypted != null;
	}

	public boolean hasValue() {
		return isSet();
	}

	/** A copy of the characters (empty when not set); the caller should wipe it. */
	public char[] getChars() {
		// Decrypts with the key current now, not the one the value was made with.
		return encrypted == null ? new char[0] : MasterKey.getCurrent().decrypt(encrypted);
	}

	public String getPlainText() {
		char[] chars = getChars();
		try {
			// The String cannot be wiped; only the characters it was made from are.
			return new String(chars);
		} finally {
			Arrays.fill(chars, '\0');
		}
	}

	/**
	 * Hands the decrypted characters (an empty array without a value) to the function and wipes
	 * them afterwards.
	 */
	public <T> T apply(Function<char[], T> function) {
		char[] chars = isSet() ? getChars() : new char[0];
		try {
			return function.apply(chars);
		} finally {
			Arrays.fill(chars, '\0');
		}
	}

	/** Hands the characters to the consumer and wipes them afterwards. */
	public void withChars(Consumer<char[]> consumer) {
		char[] chars = getChars();
		try {
			consumer.accept(chars);
		} finally {
			Arrays.fill(chars, '\0');
		}
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof SecureValue other)) {
			return false;
		}
		// A set value never equals an unset one.
		if (encrypted == null || other.encrypted == null) {
			return encrypted == other.encrypted;
		}
		// The plain characters are compared, since two encryptions of one secret differ by their
		// IV.
		char[] a = getChars();
		char[] b = other.getChars();
		try {
			return Arrays.equals(a, b);
		} finally {
			Arrays.fill(a, '\0');
			Arrays.fill(b, '\0');
		}
	}

	@Override
	public int hashCode() {
		// Depends only on being set, which agrees with equals without decrypting.
		return isSet() ? 1 : 0;
	}

	@Override
	public String toString() {
		// The mask has a fixed length.
		return isSet() ? "********" : "";
	}
}
