package app.support.tools;

import java.util.Map;
import java.util.regex.Pattern;

/**
 * Resolves Windows system paths.
 */
public final class WindowsPaths {

	/**
	 * Fallback if SystemRoot is missing or not trustworthy.
	 */
	public static final String defaultWindowsFolder = "C:\\Windows";

	/**
	 * The exact spelling is tried first. Other spellings are matched ignoring case.
	 */
	private static final String SYSTEM_ROOT_KEY = "SystemRoot";

	/**
	 * A Windows name segment: one or more characters, none of them a path separator, a colon, a
	 * wildcard, another Win32 reserved character or a control character.
	 */
	private static final String NAME_SEGMENT_REGEX = "[^\\\\/:*?\"<>|\\x00-\\x1F]+";

	/**
	 * An absolute Windows path, with a drive letter.
	 */
	private static final Pattern ABSOLUTE_PATH_PATTERN = Pattern.compile("[A-Za-z]:\\\\" + NAME_SEGMENT_REGEX + "(?:\\\\" + NAME_SEGMENT_REGEX + ")*");

	/**
	 * A plain file name: no separator, no wildcard, no streams, no '..', not a lone '.', no leading
	 * whitespace. Used to build paths under the system root.
	 */
	private static final Pattern PLAIN_FILE_NAME_PATTERN = Pattern.compile("(?!.*\\.\\.)(?!\\.$)[^\\\\/:*?\"<>|\\s\\x00-\\x1F][^\\\\/:*?\"<>|\\x00-\\x1F]*");

	private WindowsPaths() {
	}

	/**
	 * @param environment the process environment, as returned by {@code System#getenv()}. {@code null} is accepted.
	 * @return the Windows system root, without a trailing separator. Falls back to {@code #defaultWindowsFolder} when {@code SystemRoot} is absent, does not look like an absolute Windows
	 * path or contains '..'.
	 */
	public static String systemRoot(Map<String, String> environment) {
		// Whitespace is stripped and a single trailing backslash removed, so "C:\\Windows\\"
		// becomes "C:\\Windows". A second trailing backslash remains and fails the pattern.
		String candidate = lookupSystemRoot(environment).strip();
		if (candidate.endsWith("\\")) {
			candidate = candidate.substring(0, candidate.length() - 1);
		}
		// At least one name after "C:\\" is required, so a bare drive falls back to the default.
		// Forward slashes also fail. Any "..", even inside "a..b", rejects the value.
		boolean trustworthy = ABSOLUTE_PATH_PATTERN.matcher(candidate).matches() 
				&& !candidate.contains("..");
		return trustworthy ? candidate : defaultWindowsFolder;
	}

	/**
	 * @param environment the process environment, as returned by {@code System#getenv()}. {@code null} is accepted.
	 * @param fileName a plain file name, such as {@code ipconfig.exe}.
	 * @return the path of {@code fileName} in the System32 folder under the system root. An invalid name is rejected rather than repaired.
	 * @throws IllegalArgumentException if fileName is not a plain file name.
	 */
	public static String system32File(Map<String, String> environment, String fileName) {
		// "ipconfig.exe" passes. "..", "a..b", ".", " x", "x:y", "a\\b" and null are rejected.
		if (!isPlainFileName(fileName)) {
			throw new IllegalArgumentException("not a plain file name: " + fileName);
		}
		// systemRoot never ends in a separator, so exactly one backslash joins each part.
		return systemRoot(environment) + "\\" + "System32" + "\\" + fileName;
	}

	private static boolean isPlainFileName(String name) {
		return name != null && PLAIN_FILE_NAME_PATTERN.matcher(name).matches();
	}

	/**
	 * Looks up {@code SystemRoot}, first by its exact spelling, then ignoring case, since a
	 * caller-supplied map need not compare keys ignoring case. A missing map or value resolves to
	 * empty.
	 */
	private static String lookupSystemRoot(Map<String, String> environment) {
		// A null map resolves to empty, so systemRoot returns the default folder.
		if (environment == null) {
			return "";
		}
		String exact = environment.get(SYSTEM_ROOT_KEY);
		if (exact != null) {
			return exact;
		}
		// Entries with null values are skipped. When several keys differ only in case, the first
		// in the map's iteration order wins.
		return environment.entrySet().stream()
				.filter(e -> SYSTEM_ROOT_KEY.equalsIgnoreCase(e.getKey()) 
					&& e.getValue() != null)
				.map(Map.Entry::getValue)
				.findFirst().orElse("");
	}
}
