package app.utils;

/**
 * The program a help or completion entry applies to: the legacy mongo shell or mongosh.
 */
public enum ServerProduct {
	/**
	 * Entries for the legacy mongo shell.
	 */
	MONGO,
	/**
	 * Entries for mongosh.
	 */
	MONGOSH
}
