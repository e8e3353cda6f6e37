package t3.utils.crypto;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.function.Supplier;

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
	/** The key store of the master-password key: a PKCS#12 file protected by the master password. */
	private static final String CRYPTO_KEY_FILE = "master-key.p12";
	private static final String CRYPTO_KEY_ALIAS = "master";
	/**
	 * A 12-byte IV is stored in front of every encrypted value.
	 */
	private static final int IV_LENGTH = 12;
	/**
	 * A 128-bit tag adds 16 bytes. A 5-byte secret becomes 12 + 5 + 16 = 33 bytes.
	 */
	private static final int TAG_BITS = 128;
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * Volatile for the double-checked locking in getCurrent.
	 */
	private static volatile MasterKey current;
	/** Asks the user for the master password when the key store is in use (null: no one to ask). */
	private static volatile Supplier<char[]> passwordPrompt;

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
		// Reads the volatile field once on the path where the key is already known.
		MasterKey k = current;
		if (k == null) {
			synchronized (MasterKey.class) {
				if (current == null) {
					// When the key store file exists it wins over the default key, and the user is
					// asked for the master password.
					current = hasCryptoKey() ? openWithPrompt() : loadOrCreate(AppPaths.resolve(KEY_FILE));
				}
				k = current;
			}
		}
		return k;
	}

	/** Makes the key the one secrets are encrypted with, for example while they are re-encrypted. */
	public static void setCurrent(MasterKey key) {
		// Not locked. Every later encrypt and decrypt through SecureValue uses this key.
		current = key;
	}

	public static MasterKey getInstance() {
		return getCurrent();
	}

	/** The default key, kept in the settings folder (made on first use). */
	public static MasterKey getDefault() {
		// Does not change the current key.
		return loadOrCreate(AppPaths.resolve(KEY_FILE));
	}

	/** Whether secrets are kept under a master-password key store. */
	public static boolean hasCryptoKey() {
		// Only the presence of the file decides; its content is not checked.
		return Files.exists(AppPaths.resolve(CRYPTO_KEY_FILE));
	}

	/** Sets who is asked for the master password when the key store is opened at the start. */
	public static void setPasswordPrompt(Supplier<char[]> prompt) {
		passwordPrompt = prompt;
	}

	private static MasterKey openWithPrompt() {
		Supplier<char[]> prompt = passwordPrompt;
		// Without a prompt the key store cannot be opened at all.
		if (prompt == null) {
			throw new IllegalStateException("The stored secrets are protected by a master password, and nothing can ask for it");
		}
		GeneralSecurityException last = null;
		// At most three attempts. A null answer stops asking, and the last failure becomes the
		// cause.
		for (int attempt = 0; attempt < 3; attempt++) {
			char[] password = prompt.get();
			if (password == null) {
				break;
			}
			try {
				return open(password);
			} catch (GeneralSecurityException e) {
				last = e;
			} finally {
				// The password is wiped after each attempt, whether it worked or not.
				Arrays.fill(password, '\0');
			}
		}
		throw new IllegalStateException("The master password was not given", last);
	}

	/**
	 * Makes a new key in a key store protected by the master password, replacing an earlier one.
	 * The key is not made current: the stored secrets are converted to it first.
	 */
	public static MasterKey create(char[] masterPassword) throws IOException, GeneralSecurityException {
		KeyGenerator generator = KeyGenerator.getInstance("AES");
		generator.init(256, RANDOM);
		SecretKey key = generator.generateKey();
		KeyStore store = KeyStore.getInstance("PKCS12");
		// Loading from null makes an empty store.
		store.load(null, null);
		// The entry and the store file are both protected by the same master password.
		store.setEntry(CRYPTO_KEY_ALIAS, new KeyStore.SecretKeyEntry(key), new KeyStore.PasswordProtection(masterPassword));
		Path file = AppPaths.resolve(CRYPTO_KEY_FILE);
		// The store is written to a temporary file first, so a failed write leaves an earlier
		// store untouched.
		Path temp = file.resolveSibling(CRYPTO_KEY_FILE + ".tmp");
		try (java.io.OutputStream out = Files.newOutputStream(temp)) {
			store.store(out, masterPassword);
		}
		Files.move(temp, file, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		return new MasterKey(key, KeyStoreType.PrivateKeyStore);
	}

	/**
	 * The key of the master-password key store.
	 *
	 * @throws GeneralSecurityException for a wrong password
	 */
	public static MasterKey open(char[] masterPassword) throws GeneralSecurityException {
		// A missing file also ends as a GeneralSecurityException, which openWithPrompt counts as a
		// failed attempt.
		try (java.io.InputStream in = Files.newInputStream(AppPaths.resolve(CRYPTO_KEY_FILE))) {
			KeyStore store = KeyStore.getInstance("PKCS12");
			store.load(in, masterPassword);
			KeyStore.Entry entry = store.getEntry(CRYPTO_KEY_ALIAS, new KeyStore.PasswordProtection(masterPassword));
			// A missing alias or an entry of another kind fails like a wrong password.
			if (!(entry instanceof KeyStore.SecretKeyEntry secret)) {
				throw new GeneralSecurityException("The key store holds no key");
			}
			return new MasterKey(secret.getSecretKey(), KeyStoreType.PrivateKeyStore);
		} catch (IOException e) {
			// PKCS#12 reports a wrong password as an IOException caused by an UnrecoverableKeyException
			throw new GeneralSecurityException("Cannot open the key store: " + e.getMessage(), e);
		}
	}

	/** Deletes the master-password key store (the secrets went back to the default key). */
	public static void deleteCryptoKey() {
		try {
			// A missing file is no error.
			Files.deleteIfExists(AppPaths.resolve(CRYPTO_KEY_FILE));
		} catch (IOException e) {
			throw new IllegalStateException("Cannot delete the key store " + CRYPTO_KEY_FILE, e);
		}
	}

	private static MasterKey loadOrCreate(Path file) {
		try {
			if (Files.exists(file)) {
				// trim allows whitespace around the Base64 text. The key length follows from the
				// file's content.
				byte[] raw = Base64.getDecoder().decode(Files.readString(file, StandardCharsets.US_ASCII).trim());
				return new MasterKey(new SecretKeySpec(raw, "AES"));
			}
			KeyGenerator generator = KeyGenerator.getInstance("AES");
			generator.init(256, RANDOM);
			SecretKey key = generator.generateKey();
			// The 32 key bytes become 44 Base64 characters.
			Files.writeString(file, Base64.getEncoder().encodeToString(key.getEncoded()), StandardCharsets.US_ASCII);
			return new MasterKey(key);
		} catch (IOException | GeneralSecurityException e) {
			throw new IllegalStateException("Cannot read or create the master key " + file, e);
		}
	}

	/** IV followed by the cipher text of the UTF-8 bytes of the characters. */
	public byte[] encrypt(char[] plain) {
		ByteBuffer utf8 = StandardCharsets.UTF_8.encode(CharBuffer.wrap(plain));
		// The encoder's array can be longer than the encoded bytes, so only the valid range is
		// copied.
		byte[] bytes = Arrays.copyOfRange(utf8.array(), utf8.position(), utf8.limit());
		try {
			byte[] iv = new byte[IV_LENGTH];
			// A fresh random IV for every value, since GCM must never repeat an IV under one key.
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
			// Both the copy and the encoder's buffer are wiped, on failure too.
			Arrays.fill(bytes, (byte) 0);
			Arrays.fill(utf8.array(), (byte) 0);
		}
	}

	/** The characters encrypted by encrypt with this key; fails for data of another key. */
	public char[] decrypt(byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			// The IV is taken from the first 12 bytes of the data.
			cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
			// doFinal checks the tag, so a wrong key or changed data fails here.
			byte[] bytes = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
			CharBuffer chars = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(bytes));
			Arrays.fill(bytes, (byte) 0);
			char[] out = Arrays.copyOfRange(chars.array(), chars.position(), chars.limit());
			// The decoder's buffer is wiped; only the copy of its valid range is returned.
			Arrays.fill(chars.array(), '\0');
			return out;
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Cannot decrypt: the value was stored under another key", e);
		}
	}
}
