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

	/** The file format (OpenSSH, PKCS#8, PuTTY ...); Unknown when the file cannot be read. */
	public KeyFormat getFormat() {
		try {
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
		try (SSHClient client = new SSHClient()) {
			KeyProvider keys = passphrase == null || passphrase.length == 0 ? client.loadKeys(path.toString())
					: client.loadKeys(path.toString(), passphrase);
			return keys.getType() + " " + SecurityUtils.getFingerprint(keys.getPublic());
		}
	}
}
