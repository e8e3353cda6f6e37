package t3.utils.connman.version;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Version of a MongoDB tool or shell (mongodump 100.9.4, mongosh 2.1.1, legacy tools r4.2.0), as
 * read from a setting or from the tool's "--version" output.
 */
public final class ExecutableVersion implements Comparable<ExecutableVersion> {

	/** "mongodump version: 100.9.4", "mongo shell version v4.2.0", "version: r4.2.0" */
	private static final Pattern LABELLED = Pattern.compile("version:?\\s*[rv]?(\\d+)\\.(\\d+)\\.(\\d+)", Pattern.CASE_INSENSITIVE);
	/** a bare "2.1.1" anywhere in the text */
	private static final Pattern BARE = Pattern.compile("(?<![\\d.])(\\d+)\\.(\\d+)\\.(\\d+)");

	private final int major;
	private final int minor;
	private final int patch;

	private ExecutableVersion(int major, int minor, int patch) {
		this.major = major;
		this.minor = minor;
		this.patch = patch;
	}

	public static ExecutableVersion of(int major, int minor, int patch) {
		return new ExecutableVersion(major, minor, patch);
	}

	/**
	 * Same as of.
	 */
	public static ExecutableVersion version(int major, int minor, int patch) {
		return of(major, minor, patch);
	}

	/**
	 * Same as of.
	 */
	public static ExecutableVersion ofVersion(int major, int minor, int patch) {
		return of(major, minor, patch);
	}

	/**
	 * The labelled form of a "--version" line; null when the text has none.
	 */
	public static ExecutableVersion parse(String text) {
		// Only the first labelled match counts: "mongodump version: 100.9.4" gives 100.9.4, and a
		// leading "r" or "v" is skipped.
		return text == null ? null : match(LABELLED.matcher(text));
	}

	/**
	 * A bare major.minor.patch anywhere in the text, as stored in settings or printed by mongosh;
	 * null when the text has none.
	 */
	public static ExecutableVersion parseAlternative(String text) {
		return text == null ? null : match(BARE.matcher(text));
	}

	private static ExecutableVersion match(Matcher m) {
		if (!m.find()) {
			return null;
		}
		// A part too large for an int throws NumberFormatException.
		return of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
	}

	/**
	 * True when this version is the given one or newer.
	 */
	public boolean matches(int major, int minor, int patch) {
		// 4.2.1 matches (4, 2, 0); 4.1.9 does not.
		return compareTo(of(major, minor, patch)) >= 0;
	}

	public String format() {
		return major + "." + minor + "." + patch;
	}

	@Override
	public int compareTo(ExecutableVersion o) {
		// The parts are compared as numbers, so 4.10.0 is newer than 4.9.0.
		if (major != o.major) {
			return Integer.compare(major, o.major);
		}
		if (minor != o.minor) {
			return Integer.compare(minor, o.minor);
		}
		return Integer.compare(patch, o.patch);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ExecutableVersion v && v.major == major && v.minor == minor && v.patch == patch;
	}

	@Override
	public int hashCode() {
		return Objects.hash(major, minor, patch);
	}

	@Override
	public String toString() {
		return format();
	}
}
