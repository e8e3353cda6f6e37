package t3.eldanex.gui.ssh.config.keys;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

/**
 * The user's own SSH keys: the default private key in the .ssh folder of the home folder, as the
 * OpenSSH client would pick it.
 */
public final class SshKeyStore {

	/**
	 * The order decides which key wins when several exist: id_ed25519 first, id_dsa last.
	 */
	private static final List<String> DEFAULT_KEY_FILES = List.of("id_ed25519", "id_ecdsa", "id_rsa", "id_dsa");

	private SshKeyStore() {
	}

	/** The first default private key that exists, if any. */
	public static Optional<SshKey> find() {
		// The folder is looked up on every call, so a key added later is found without a restart.
		Path folder = Path.of(System.getProperty("user.home"), ".ssh");
		return DEFAULT_KEY_FILES.stream()
				.map(folder::resolve)
				.filter(Files::isRegularFile)
				.findFirst()
				.map(SshKey::new);
	}
}
