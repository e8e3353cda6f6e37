package app.utils.connman;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import org.pmw.tinylog.Logger;

import app.utils.AppPaths;
import app.utils.Serializer;
import t3.utils.crypto.MasterKey;
import t3.utils.crypto.secret.PasswordReencryptor;
import t3.utils.crypto.secret.SecureValue;

/**
 * The secrets of saved connections that are not kept in the connection itself, by connection id
 * and secret name. Values are SecureValues (encrypted under the master key); the store is saved
 * in the settings folder after each change.
 */
public final class SecretStore {

	/**
	 * Single shared store; the methods that read or change the map synchronize on it.
	 */
	public static final SecretStore INSTANCE = new SecretStore();

	static final String PASSWORD = "password";
	static final String SSH_PASSWORD = "sshPassword";
	static final String SSH_PASSPHRASE = "sshPrivateKeyPassphrase";
	static final String SSL_CLIENT_CERT_PASSWORD = "sslClientCertPassword";
	static final String SESSION_TOKEN = "sessionToken";
	static final String ROOT_CA_PATH = "rootCAPath";
	static final String CLIENT_CERT_PATH = "clientCertPath";

	private static final String FILE_NAME = "connection-secrets.xml";

	/**
	 * Null until first loaded, and again after a file that could neither be read nor backed up, so
	 * the next access reads it again.
	 */
	private Map<String, Map<String, SecureValue>> secrets;

	private SecretStore() {
	}

	/** Reads the stored secrets at the start, before the window and its connections need them. */
	public synchronized void loadSharedResourcesSettings() {
		load();
	}

	/**
	 * Null when the connection or the name has nothing stored.
	 */
	public synchronized SecureValue get(String connectionId, String name) {
		Map<String, SecureValue> entry = load().get(connectionId);
		return entry == null ? null : entry.get(name);
	}

	public synchronized void set(String connectionId, String name, SecureValue value) {
		// An empty map may be added here for a connection that then stores nothing; it is written
		// with the next save.
		Map<String, SecureValue> entry = load().computeIfAbsent(connectionId, k -> new HashMap<>());
		// A null or unset value deletes the name; deleting a name that is not there skips the
		// save.
		if (value == null || !value.isSet()) {
			if (entry.remove(name) == null) {
				return;
			}
		} else {
			entry.put(name, value);
		}
		save();
	}

	/** Copies every secret of one connection to another key; the old entries stay. */
	public synchronized void copy(String fromId, String toId) {
		Map<String, SecureValue> entry = load().get(fromId);
		// Copying to the same id does nothing. An existing entry under toId is replaced, not
		// merged, and the new map shares the SecureValue objects.
		if (entry != null && !fromId.equals(toId)) {
			load().put(toId, new HashMap<>(entry));
			save();
		}
	}

	public synchronized void remove(String connectionId) {
		if (load().remove(connectionId) != null) {
			save();
		}
	}

	/**
	 * Not synchronized itself; get takes the lock. Returns null when nothing is stored.
	 */
	private String getText(String connectionId, String name) {
		SecureValue value = get(connectionId, name);
		return value == null ? null : value.getPlainText();
	}

	/**
	 * A null text removes the secret.
	 */
	private void setText(String connectionId, String name, String value) {
		set(connectionId, name, value == null ? null : new SecureValue(value.toCharArray()));
	}

	public SecureValue getPassword(String connectionId) {
		return get(connectionId, PASSWORD);
	}

	public void setPassword(String connectionId, SecureValue value) {
		set(connectionId, PASSWORD, value);
	}

	public SecureValue getSSHPassword(String connectionId) {
		return get(connectionId, SSH_PASSWORD);
	}

	public void setSSHPassword(String connectionId, SecureValue value) {
		set(connectionId, SSH_PASSWORD, value);
	}

	public SecureValue getSSHPrivateKeyPassphrase(String connectionId) {
		return get(connectionId, SSH_PASSPHRASE);
	}

	public void setSSHPrivateKeyPassphrase(String connectionId, SecureValue value) {
		set(connectionId, SSH_PASSPHRASE, value);
	}

	public SecureValue getSSLClientCertPassword(String connectionId) {
		return get(connectionId, SSL_CLIENT_CERT_PASSWORD);
	}

	public void setSSLClientCertPassword(String connectionId, SecureValue value) {
		set(connectionId, SSL_CLIENT_CERT_PASSWORD, value);
	}

	public String getSessionToken(String connectionId) {
		return getText(connectionId, SESSION_TOKEN);
	}

	public void setSessionToken(String connectionId, String token) {
		setText(connectionId, SESSION_TOKEN, token);
	}

	public String getRootCAPath(String connectionId) {
		return getText(connectionId, ROOT_CA_PATH);
	}

	public void setRootCAPath(String connectionId, String path) {
		setText(connectionId, ROOT_CA_PATH, path);
	}

	public String getClientCertPath(String connectionId) {
		return getText(connectionId, CLIENT_CERT_PATH);
	}

	public void setClientCertPath(String connectionId, String path) {
		setText(connectionId, CLIENT_CERT_PATH, path);
	}

	/** Encrypts every stored secret again under the new master key and saves the store. */
	public synchronized void convertPasswords(MasterKey oldKey, MasterKey newKey) {
		for (Map<String, SecureValue> values : load().values()) {
			// Values are replaced in place; if reencrypt throws, the map is left partly converted
			// and nothing is saved.
			values.replaceAll((name, value) -> PasswordReencryptor.reencrypt(value, oldKey, newKey));
		}
		save();
	}

	@SuppressWarnings("unchecked")
	private Map<String, Map<String, SecureValue>> load() {
		// Read only once; later calls return the cached map.
		if (secrets == null) {
			secrets = new HashMap<>();
			Path file = AppPaths.resolve(FILE_NAME);
			if (Files.exists(file)) {
				try (InputStream in = Files.newInputStream(file)) {
					secrets = (Map<String, Map<String, SecureValue>>) Serializer.fromXML(in);
				} catch (IOException | RuntimeException e) {
					Logger.error(e, "Cannot read the connection secrets from {}", file);
					// After a failed read, the empty map set above stays in use, so the store
					// starts empty and the next save replaces the file.
					try {
						// A damaged file is kept beside the one the next save writes.
						Files.copy(file, file.resolveSibling(FILE_NAME + ".bak"), StandardCopyOption.REPLACE_EXISTING);
					} catch (IOException copyError) {
						// An unreadable file is read again on the next access and nothing is saved over it.
						secrets = null;
						// Changes made through this map are dropped, because save finds secrets
						// null and writes nothing.
						return new HashMap<>();
					}
				}
			}
		}
		return secrets;
	}

	private void save() {
		// Skipping here keeps an unreadable file as it is until it can be read.
		if (secrets == null) {
			return;
		}
		Path file = AppPaths.resolve(FILE_NAME);
		// A failed write is only logged; callers are not told, and the change stays in memory.
		try (OutputStream out = Files.newOutputStream(file)) {
			Serializer.toXML(secrets, out);
		} catch (IOException | RuntimeException e) {
			Logger.error(e, "Cannot save the connection secrets to {}", file);
		}
	}
}
