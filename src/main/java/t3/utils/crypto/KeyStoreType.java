package t3.utils.crypto;

/**
 * Where the key that encrypts stored secrets comes from: the default key the program makes and keeps
 * in the settings folder, or a cryptographic key store protected by the user's master password.
 */
public enum KeyStoreType {
	/**
	 * The type of a MasterKey made without one.
	 */
	DefaultKeyStore,
	/**
	 * The type of the keys that create and open give.
	 */
	PrivateKeyStore
}
