package app.support.tools;

import app.utils.PlatformUtils;

/**
 * The operating system families the support checks branch on.
 */
public enum OperatingSystem {

	/** Microsoft Windows. */
	WINDOWS,

	/** Apple macOS. */
	MAC,

	/** Linux. */
	LINUX,

	/** Any other or unknown operating system. */
	OTHER;

	/**
	 * @return the operating system the jar runs on.
	 */
	public static OperatingSystem current() {
		return of(PlatformUtils.get());
	}

	static OperatingSystem of(PlatformUtils platform) {
		// A null platform maps to OTHER.
		if (platform == null) {
			return OTHER;
		}
		// The switch expression has no default, so a new PlatformUtils constant fails to compile
		// until it is mapped here.
		return switch (platform) {
			case WINDOWS -> WINDOWS;
			case MAC -> MAC;
			case LINUX -> LINUX;
			case OTHER -> OTHER;
		};
	}
}
