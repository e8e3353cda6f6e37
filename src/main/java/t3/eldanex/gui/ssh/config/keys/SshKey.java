package t3.eldanex.gui.ssh.config.keys;

import java.io.IOException;
import java.nio.file.Path;

import net.schmizz.sshj.SSHClient;
import net.schmizz.sshj.common.SecurityUtils;
import net.schmizz.sshj.userauth.keyprovider.KeyFormat;
import net.schmizz.sshj.userauth.keyprovider.KeyProvider;
import net.schmizz.sshj.userauth.keyprovider.KeyProviderUtil;

/**
 * An SSH private key file, as SSH tunnels use it for private-key authentication.
 */
public class SshKey {

	private final Path path;

	public SshKey(Path path) {
		this.path = path;
	}

	public Path getPath() {
		return path;
	}

	/**
	 * The SSH settings that sign in with this key, offered to a connection whose private-key
	 * sign-in names no key file.
	 */
	public t3.utils.ssh.SshSettings getKeySelection(java.util.UUID connectionKey) {
		// Each call gives a new settings object; only the sign-in mode and the key path are set
		// here.
		t3.utils.ssh.SshSettings settings = new t3.utils.ssh.SshSettings();
		settings.setAuthMode(t3.utils.ssh.SshCredentialContainer.AUTH_MODE.PRIVATE_KEY);
		settings.setPrivateKeyPath(path.toString());
		return settings;
	}

	/** The file format (OpenSSH, PKCS#8, PuTTY ...); Unknown when the file cannot be read. */
	public KeyFormat getFormat() {
		try {
			// Any read failure gives Unknown instead of throwing, so the preferences panel can
			// still show the path.
			return KeyProviderUtil.detectKeyFileFormat(path.toFile());
		} catch (IOException e) {
			return KeyFormat.Unknown;
		}
	}

	/**
	 * Reads the key, with the passphrase when it is encrypted (null for none), and gives the
	 * fingerprint of its public key.
	 *
	 * @throws IOException when the file cannot be read or the passphrase is wrong
	 */
	public String readFingerprint(char[] passphrase) throws IOException {
		// The client is only used to load the key and is closed again when this returns or throws.
		try (SSHClient client = new SSHClient()) {
			// An empty passphrase counts as none, so an unencrypted key loads the same whether the
			// field is blank or null.
			KeyProvider keys = passphrase == null || passphrase.length == 0 ? client.loadKeys(path.toString())
					: client.loadKeys(path.toString(), passphrase);
			return keys.getType() + " " + SecurityUtils.getFingerprint(keys.getPublic());
		}
	}
}
