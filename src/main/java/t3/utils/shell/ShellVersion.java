package t3.utils.shell;

/**
 * The shell shipped with the program that a connection uses. The constant names are stored
 * ("CIdefaultBundledShellVersion").
 */
public enum ShellVersion {
	MONGOSH;

	public static final ShellVersion DEFAULT = MONGOSH;

	public static ShellVersion getFromValueOrDefault(String value) {
		for (ShellVersion version : values()) {
			// The match is exact and case-sensitive; null or an unknown name gives DEFAULT.
			if (version.name().equals(value)) {
				return version;
			}
		}
		return DEFAULT;
	}
}
