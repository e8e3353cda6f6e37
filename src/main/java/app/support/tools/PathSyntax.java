package app.support.tools;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The path syntax of an operating system, independent of the separator of the system the code
 * runs on.
 */
enum PathSyntax {

	/** `C:\Temp\report.html` style paths. */
	WINDOWS("\\", ";"),

	/** `/tmp/report.html` style paths. */
	POSIX("/", ":");

	/**
	 * A drive letter, a colon and either separator. UNC paths and paths rooted without a drive
	 * count as relative.
	 */
	private static final Pattern WINDOWS_ABSOLUTE = Pattern.compile("[A-Za-z]:[\\\\/].*");

	private final String separator;
	private final String listSeparator;

	PathSyntax(String separator, String listSeparator) {
		this.separator = separator;
		this.listSeparator = listSeparator;
	}

	/**
	 * @param os an operating system.
	 * @return the syntax of {@code os}. Every system other than Windows is treated as POSIX.
	 */
	static PathSyntax of(OperatingSystem os) {
		// Mac, Linux and any other system all use POSIX syntax.
		return os == OperatingSystem.WINDOWS ? WINDOWS : POSIX;
	}

	/**
	 * @param path a path, relative or absolute.
	 * @return whether {@code path} is absolute in this syntax.
	 */
	boolean isAbsolute(String path) {
		return this == WINDOWS ? WINDOWS_ABSOLUTE.matcher(path).matches() : path.startsWith("/");
	}

	/**
	 * @param directory a directory.
	 * @param name a file name.
	 * @return the file under {@code directory}, without doubling the separator.
	 */
	String join(String directory, String name) {
		// On Windows a trailing '/' also counts, so "C:/Temp/" joined with "a" gives "C:/Temp/a".
		boolean alreadySeparated = directory.endsWith(separator)
				|| (this == WINDOWS && directory.endsWith("/"));
		return alreadySeparated ? directory + name : directory + separator + name;
	}

	/**
	 * @param path either a single path, or the value of an environment variable holding
	 * several paths.
	 * @return the absolute paths it names. Relative entries are dropped; on Windows, entries are
	 * stripped and their quotes removed.
	 */
	List<String> folders(String path) {
		List<String> folders = new ArrayList<>();
		for (String entry : entries(path)) {
			// Windows entries are stripped first, then every quote is removed, wherever it
			// appears.
			String candidate = this == WINDOWS ? entry.strip().replace("\"", "") : entry;
			if (isAbsolute(candidate)) {
				folders.add(candidate);
			}
		}
		return folders;
	}

	/**
	 * Splits a list of paths. On Windows, a list separator inside quotes does not split.
	 */
	private List<String> entries(String path) {
		if (this == POSIX) {
			// String.split drops trailing empty entries. Empty entries that remain fail isAbsolute
			// and are dropped in folders().
			return List.of(path.split(listSeparator));
		}
		List<String> entries = new ArrayList<>();
		StringBuilder current = new StringBuilder();
		boolean quoted = false;
		for (char character : path.toCharArray()) {
			if (character == ';' && !quoted) {
				entries.add(current.toString());
				current.setLength(0);
				continue;
			}
			// Each '"' flips the quoted state and stays in the entry. After an unbalanced quote
			// the rest of the string forms one entry.
			quoted = quoted != (character == '"');
			current.append(character);
		}
		// The last entry is always added, so an empty path gives one empty entry.
		entries.add(current.toString());
		return entries;
	}
}
