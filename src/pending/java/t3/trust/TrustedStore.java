/*
 * Encrypts a byte array with AES and writes it as base64 text to every enterprise backing store
 * under a key derived from the store name, then reads it back from the most recently modified
 * store that holds it. save, load and clear all lock on one static object, so calls on separate
 * instances never overlap. save reports success if at least one store accepted the write; load
 * returns null when no store has the key or decryption fails.
 */
package t3.trust;

import com.google.common.io.BaseEncoding;
import com.oracle.truffle.js.runtime.SuppressFBWarnings;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.pmw.tinylog.Logger;

import t3.common.storage.backing.BackingStore;
import t3.common.storage.backing.ChatTab;
import app.utils.Edition;

/**
 Store encrypted data 
*/
public class TrustedStore {

	private static final Object lock = new Object();

	/**
	 * Counted in base64 characters: 100 bytes of data pad to 112 encrypted bytes, which encode to
	 * 152 characters.
	 */
	final static int MAX_ENCODED_SIZE = 1_048_576;

	// 16-byte AES keys
	private byte[] encryptKey = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	private byte[] decryptKey = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

	private final String name;

	/**
	 Name defines scope of storage
	 */
	public TrustedStore(String name) { this.name = name; }

	/**
	 Build a (probably) unique, deterministic key name
	 */
	@SuppressFBWarnings(value="WEAK_MESSAGE_DIGEST_MD5", justification = "MD5 is only used for generating a unqiue key name")
	private String hashedName() {
		// If MD5 is unavailable, this plain name is returned as the key.
		String key = String.format("%s", name);
		try {
			byte[] bytes = MessageDigest.getInstance("MD5").digest(key.getBytes());
			// A 16-byte MD5 digest encodes to 24 base64 characters ending in "=="; after
			// lowercasing, the replace below turns '+', '/' and '=' into '-'.
			key = BaseEncoding.base64().encode(bytes).toLowerCase();
			// replace every character that is not a letter, digit, '.' or '-'
			key = key.replaceAll("[^a-zA-Z0-9.-]", "-");
		} catch (NoSuchAlgorithmException e) {
			Logger.error(e, "MD MD5 not found");
		}
		return key;
	}

	/**
	 Save some data to the store
	 */
	public boolean save(byte[] data) {
		synchronized (lock) {
			String encoded = encrypt(data);
			// encrypt yields null after logging its own error.
			if (null == encoded) return false;
			if (encoded.length() > MAX_ENCODED_SIZE) {
				Logger.error("Refusing to save {} bytes (encoded) to trusted store {} - exceeds sanity limit of {} bytes", encoded.length(), name, MAX_ENCODED_SIZE);
				return false;
			}
			String key = hashedName();
			var stores = ChatTab.getBackingStores(Edition.ENTERPRISE);
			boolean saveSucceeded = false;
			for (BackingStore store : stores) {
				try {
					store.write(key, encoded);
					// One successful write is enough, but the loop still tries every store so all
					// copies stay current.
					saveSucceeded = true;
				} catch (Exception e) {
					Logger.error(e, "Error: store.write failed on {0}", store.toString());
				}
			}
			if (!saveSucceeded) {
				Logger.error("All {} backing store(s) failed to save {} bytes for {} - data was not persisted", stores.size(), data.length, name);
			}
			return saveSucceeded;
		}
	}

	/**
	 Load some data from the store
	 */
	public byte[] load() {
		synchronized (lock) {
			String key = hashedName();
			String encoded = null;
			// Newest store first; a store with no time for this key sorts as Instant.MIN, that is,
			// last.
			var stores = ChatTab.getBackingStores(Edition.ENTERPRISE).stream().sorted(Comparator.comparing((BackingStore s) ->
					s.modifiedTime(key).orElse(Instant.MIN)).reversed()).collect(Collectors.toList());
			for (BackingStore store : stores) {
				encoded = store.read(key);
				if (null != encoded) {
					break;
				}
			}
			// Null means either that no store had the key or that decrypt failed, and callers
			// cannot tell these apart.
			return (encoded == null) ? null : decrypt(encoded);
		}
	}

	private static final byte[] iv = {0x23,-112,0x64,0x12,0,-22,-29,0x42,-34,-38,0,-6,9,-14,0,18};

	/**
	 Return a cipher for encrypting or decrypting data
	 */
	@SuppressFBWarnings(value = {"CIPHER_INTEGRITY", "HARD_CODE_KEY", "PADDING_ORACLE"}, justification = "Encryption is only used to store license data, not user data")
	private Cipher createCipher(int c, byte[] k) throws GeneralSecurityException {
		// The same IV serves both directions, which decrypt needs to recover what encrypt wrote.
		IvParameterSpec ivSpec = new IvParameterSpec(iv);
		SecretKeySpec skeySpec = new SecretKeySpec(k, "AES");
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(c, skeySpec, ivSpec);
		return cipher;
	}

	/**
	 Encrypt some data
	 */
	private String encrypt(byte[] data) {
		String encryptedString = null;
		try {
			byte[] bytes = createCipher(Cipher.ENCRYPT_MODE, encryptKey).doFinal(data);
			encryptedString = BaseEncoding.base64().encode(bytes);
		} catch (Exception e) {
			Logger.error(e, "Trusted data store encryption failure");
		}
		return encryptedString;
	}

	/**
	 Decrypt some data (bytes may be null)
	 */
	private byte[] decrypt(String data) {
		byte[] bytes = null;
		try {
			bytes = createCipher(Cipher.DECRYPT_MODE, decryptKey).doFinal(BaseEncoding.base64().decode(data));
		} catch (Exception e) {
			Logger.error(e, "Trusted data store decryption failed");
		}
		 return bytes;
	}

	/**
	 Delete the item from all backing stores
	*/
	public void clear() {
		synchronized (lock) {
			String key = hashedName();
			var stores = ChatTab.getBackingStores(Edition.ENTERPRISE);
			for (BackingStore store : stores) {
				try {
					// Only IOException is caught here; any other exception leaves the loop, so
					// later stores are not deleted.
					store.delete(key);
				} catch (IOException e) {
					Logger.warn(e, "Warning: store.delete failed on {0}", store.toString());
				}
			}
		}
	}
}
