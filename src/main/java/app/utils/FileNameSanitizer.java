package app.utils;

import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Turns connection, database and collection names into file and folder names for exports and
 * scripts: characters no file system accepts are replaced, and names Windows reserves are
 * changed.
 */
public final class FileNameSanitizer {

	/** Shown by path fields whose text is no valid path. */
	public static final String INVALID_PATH_MESSAGE = "The path is not valid. A file name may not contain any of \\ / : * ? \" < > | or control characters.";

	/**
	 * Each match is one character: the path separators, the characters Windows forbids, and the
	 * ASCII control characters U+0000 to U+001F and U+007F.
	 */
	private static final Pattern INVALID_PATH_CHARS = Pattern.compile("[\\\\/:*?\"<>|\\p{Cntrl}]");
	/**
	 * Compared in upper case with the part before the first dot, so "nul.txt" and "Com1.json"
	 * match too.
	 */
	private static final Set<String> RESERVED = Set.of("CON", "PRN", "AUX", "NUL", "COM1", "COM2", "COM3", "COM4",
			"COM5", "COM6", "COM7", "COM8", "COM9", "LPT1", "LPT2", "LPT3", "LPT4", "LPT5", "LPT6", "LPT7", "LPT8",
			"LPT9");

	private FileNameSanitizer() {
	}

	/**
	 * A name usable as one part of a path: each character a file system rejects is replaced.
	 *
	 * @param replacement what replaces each such character (null for none)
	 */
	public static String sanitizePath(String name, String replacement) {
		if (name == null) {
			return "";
		}
		// quoteReplacement keeps a "$" or "\" in the replacement literal; unquoted they would be
		// read as group references.
		return INVALID_PATH_CHARS.matcher(name).replaceAll(replacement == null ? "" : java.util.regex.Matcher.quoteReplacement(replacement));
	}

	/**
	 * A name usable as a file name: as {@link #sanitizePath}, without trailing dots and blanks
	 * (which Windows drops), and with a reserved device name (CON, NUL, COM1 ...) prefixed by the
	 * replacement. An empty result becomes "unnamed".
	 */
	public static String sanitizeFileName(String name, String replacement) {
		String sanitized = sanitizePath(name, replacement);
		int end = sanitized.length();
		// For example "report. ." becomes "report".
		while (end > 0 && (sanitized.charAt(end - 1) == '.' || sanitized.charAt(end - 1) == ' ')) {
			end--;
		}
		sanitized = sanitized.substring(0, end);
		if (sanitized.isEmpty()) {
			return "unnamed";
		}
		String base = sanitized.contains(".") ? sanitized.substring(0, sanitized.indexOf('.')) : sanitized;
		if (RESERVED.contains(base.toUpperCase(Locale.ROOT))) {
			// For example "con.json" with "_" becomes "_con.json"; an empty replacement falls back
			// to "_" so the name still changes.
			return (replacement == null || replacement.isEmpty() ? "_" : replacement) + sanitized;
		}
		return sanitized;
	}

	/** Whether the name can be used as a file name as it is. */
	public static boolean isValidFileName(String name) {
		// True only when sanitizing with "_" changes nothing, so a reserved name, a trailing dot
		// or a forbidden character makes it false.
		return name != null && !name.isEmpty() && sanitizeFileName(name, "_").equals(name);
	}
}
