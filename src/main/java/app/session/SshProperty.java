package app.session;

/**
 * The SSH settings of a managed connection that the user can change locally; each is kept under
 * its key.
 */
public enum SshProperty {
	/** Set when local SSH settings replace the server's. */
	FLAG("override"),
	/**
	 * The keys are the names stored on disk; renaming a key leaves values saved under the old name
	 * unread.
	 */
	USE_SSH("useSsh"),
	HOST("host"),
	PORT("port"),
	AUTH("authMode"),
	USERNAME("username"),
	PRIVATE_KEY_PATH("privateKeyPath"),
	USE_PRIVATE_KEY_PWD("usePrivateKeyPassword");

	private final String key;

	SshProperty(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}
}
