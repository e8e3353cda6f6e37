package t3.utils.crypto;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.utils.AppPaths;

/**
 * The key that stored secrets (passwords, passphrases, tokens) are encrypted with: AES-256 in
 * GCM mode, a fresh IV per value. The default key is made on first use and kept in the settings
 * folder.
 */
public final class MasterKey {

	private static final String KEY_FILE = "master.key";
	private static final int IV_LENGTH = 12;
	private static final int TAG_BITS = 128;
	private static final SecureRandom RANDOM = new SecureRandom();

	private static volatile MasterKey current;

	private final SecretKey key;
	private final KeyStoreType keyStoreType;

	private MasterKey(SecretKey key) {
		this(key, KeyStoreType.DefaultKeyStore);
	}

	private MasterKey(SecretKey key, KeyStoreType keyStoreType) {
		this.key = key;
		this.keyStoreType = keyStoreType;
	}

	/** Whether this is the default key or a key of the master-password key store. */
	public KeyStoreType getKeyStoreType() {
		return keyStoreType;
	}

	/** The key secrets are encrypted with now. */
	public static MasterKey getCurrent() {
		MasterKey k = current;
		if (k == null) {
			synchronized (MasterKey.class) {
				if (current == null) {
					current = loadOrCreate(AppPaths.resolve(KEY_FILE));
				}
				k = current;
			}
		}
		return k;
	}

	/** Makes the key the one secrets are encrypted with, for example while they are re-encrypted. */
	public static void setCurrent(MasterKey key) {
		current = key;
	}

	public static MasterKey getInstance() {
		return getCurrent();
	}

	private static MasterKey loadOrCreate(Path file) {
		try {
			if (Files.exists(file)) {
				byte[] raw = Base64.getDecoder().decode(Files.readString(file, StandardCharsets.US_ASCII).trim());
				return new MasterKey(new SecretKeySpec(raw, "AES"));
			}
			KeyGenerator generator = KeyGenerator.getInstance("AES");
			generator.init(256, RANDOM);
			SecretKey key = generator.generateKey();
			Files.writeString(file, Base64.getEncoder().encodeToString(key.getEncoded()), StandardCharsets.US_ASCII);
			return new MasterKey(key);
		} catch (IOException | GeneralSecurityException e) {
			throw new IllegalStateException("Cannot read or create the master key " + file, e);
		}
	}

	/** IV followed by the cipher text of the UTF-8 bytes of the characters. */
	public byte[] encrypt(char[] plain) {
		ByteBuffer utf8 = StandardCharsets.UTF_8.encode(CharBuffer.wrap(plain));
		byte[] bytes = Arrays.copyOfRange(utf8.array(), utf8.position(), utf8.limit());
		try {
			byte[] iv = new byte[IV_LENGTH];
			RANDOM.nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
			byte[] sealed = cipher.doFinal(bytes);
			byte[] out = new byte[IV_LENGTH + sealed.length];
			System.arraycopy(iv, 0, out, 0, IV_LENGTH);
			System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
			return out;
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Cannot encrypt", e);
		} finally {
			Arrays.fill(bytes, (byte) 0);
			Arrays.fill(utf8.array(), (byte) 0);
		}
	}

	/** The characters encrypted by encrypt with this key; fails for data of another key. */
	public char[] decrypt(byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
			byte[] bytes = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
			CharBuffer chars = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(bytes));
			Arrays.fill(bytes, (byte) 0);
			char[] out = Arrays.copyOfRange(chars.array(), chars.position(), chars.limit());
			Arrays.fill(chars.array(), '\0');
			return out;
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Cannot decrypt: the value was stored under another key", e);
		}
	}
}
