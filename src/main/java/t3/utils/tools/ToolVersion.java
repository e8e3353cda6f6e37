package t3.utils.tools;

/**
 * The version of the MongoDB tools shipped with the program that a connection uses. The
 * constant names are stored ("CIdefaultBundledToolVersion").
 */
public enum ToolVersion {
	/**
	 * The constant names are stored, so renaming one makes stored values fall back to DEFAULT.
	 */
	V1005;

	public static final ToolVersion DEFAULT = V1005;

	/**
	 * Exact, case-sensitive match on the name; null or unknown names give DEFAULT.
	 */
	public static ToolVersion getFromValueOrDefault(String value) {
		for (ToolVersion version : values()) {
			if (version.name().equals(value)) {
				return version;
			}
		}
		return DEFAULT;
	}
}
