package t3.utils.security;

/**
 * How stored passwords and saved execution states are encrypted. AES_CBC is the old scheme that
 * settings written by older versions still name; AES_GCM is the current one.
 */
public enum EncryptionAlgorithm {
	/**
	 * Settings store these by name; a stored name that does not parse reads as AES_GCM.
	 */
	AES_CBC, AES_GCM
}
