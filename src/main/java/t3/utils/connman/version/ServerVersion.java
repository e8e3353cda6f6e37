/*
 * Holds a MongoDB server version as three ints and orders versions part by part, so callers gate
 * features with isAtLeast or isLessThan against a version built with of. parse takes the first run
 * of dotted numbers in the text and fills absent parts with 0; the string form always shows all
 * three parts.
 */
package t3.utils.connman.version;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A MongoDB server version (major.minor.patch). Features are gated on it with isAtLeast, for
 * example views need 3.4 and hidden indexes 4.4.
 */
public final class ServerVersion implements Comparable<ServerVersion> {

	/**
	 * Finds the first digit run with up to two dotted followers, so "4.4.0-rc1" gives 4, 4, 0 and
	 * "v7" gives 7 with no minor or patch group.
	 */
	private static final Pattern VERSION = Pattern.compile("(\\d+)(?:\\.(\\d+))?(?:\\.(\\d+))?");

	private final int major;
	private final int minor;
	private final int patch;

	private ServerVersion(int major, int minor, int patch) {
		this.major = major;
		this.minor = minor;
		this.patch = patch;
	}

	public static ServerVersion of(int major, int minor) {
		return new ServerVersion(major, minor, 0);
	}

	public static ServerVersion of(int major, int minor, int patch) {
		return new ServerVersion(major, minor, patch);
	}

	public static ServerVersion fromMajorMinor(int major, int minor) {
		return of(major, minor);
	}

	public static ServerVersion fromMajorMinorPatch(int major, int minor, int patch) {
		return of(major, minor, patch);
	}

	/**
	 * Reads the leading numbers of a version string such as the buildInfo "version" field
	 * ("7.0.2", "4.4.0-rc1"); missing parts count as 0. Null when the text holds no number.
	 */
	public static ServerVersion parse(String text) {
		if (text == null) {
			return null;
		}
		Matcher m = VERSION.matcher(text);
		if (!m.find()) {
			return null;
		}
		// Group 1 always matched; groups 2 and 3 may be null and part turns them into 0. A digit
		// run too long for an int makes parseInt throw NumberFormatException.
		return of(Integer.parseInt(m.group(1)), part(m.group(2)), part(m.group(3)));
	}

	private static int part(String group) {
		return group == null ? 0 : Integer.parseInt(group);
	}

	public int getMajor() {
		return major;
	}

	public int getMinor() {
		return minor;
	}

	public int getPatch() {
		return patch;
	}

	public boolean isAtLeast(ServerVersion other) {
		return compareTo(other) >= 0;
	}

	public boolean isLessThan(ServerVersion other) {
		return compareTo(other) < 0;
	}

	public String getVersionString() {
		return major + "." + minor + "." + patch;
	}

	@Override
	public int compareTo(ServerVersion o) {
		// Major decides first, then minor, then patch: 4.0.0 is above 3.6.9, and 3.4.2 isAtLeast
		// of(3, 4).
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
		return o instanceof ServerVersion v && v.major == major && v.minor == minor && v.patch == patch;
	}

	@Override
	public int hashCode() {
		return Objects.hash(major, minor, patch);
	}

	@Override
	public String toString() {
		return getVersionString();
	}
}
