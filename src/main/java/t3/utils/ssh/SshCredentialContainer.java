package t3.utils.ssh;

/**
 * How an SSH sign-in proves who the user is.
 */
public final class SshCredentialContainer {

	private SshCredentialContainer() {
	}

	public enum AUTH_MODE {
		/** The user's password. */
		PASSWORD,
		/** A private key file, optionally protected by a passphrase. */
		PRIVATE_KEY;

		/** The mode of that name, ignoring case; PASSWORD for an unknown name. */
		public static AUTH_MODE fromString(String name) {
			for (AUTH_MODE mode : values()) {
				// Surrounding spaces are ignored; null and blank names match no mode and fall
				// through to PASSWORD.
				if (mode.name().equalsIgnoreCase(name == null ? "" : name.trim())) {
					return mode;
				}
			}
			return PASSWORD;
		}
	}
}
