/*
 * Maps a macOS product version to its named release. getVersionFromProcess reads the first line
 * printed by sw_vers -productVersion and passes it to fromOSVersionString, which matches its
 * leading number against each constant.
 */
package t3.utils.os;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.pmw.tinylog.Logger;

/** macOS releases, by major (and for 10.x minor) version. */
public enum MacVersion implements OsVersion {
	SIERRA("Sierra", "10.12"),
	HIGH_SIERRA("High Sierra", "10.13"),
	MOJAVE("Mojave", "10.14"),
	CATALINA("Catalina", "10.15"),
	BIG_SUR("Big Sur", "11"),
	MONTEREY("Monterey", "12"),
	VENTURA("Ventura", "13"),
	SONOMA("Sonoma", "14"),
	SEQUOIA("Sequoia", "15"),
	TAHOE("Tahoe", "26"),
	UNKNOWN("Unknown", "");

	private final String versionName;
	private final String number;

	MacVersion(String versionName, String number) {
		this.versionName = versionName;
		this.number = number;
	}

	@Override
	public String getVersionName() {
		return versionName;
	}

	@Override
	public String getOSInfo() {
		// Gives, for example, "macOS Catalina (10.15)"; UNKNOWN has no number and gives "macOS
		// Unknown".
		return "macOS " + versionName + (number.isEmpty() ? "" : " (" + number + ")");
	}

	/** Asks sw_vers for the product version; UNKNOWN when that fails. */
	public static MacVersion getVersionFromProcess() {
		try {
			// Error output is merged in, so an error message in place of a version ends as
			// UNKNOWN, and so does no output at all (null).
			Process process = new ProcessBuilder("sw_vers", "-productVersion").redirectErrorStream(true).start();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				return fromOSVersionString(reader.readLine());
			}
		} catch (IOException | RuntimeException e) {
			Logger.debug(e, "Cannot run sw_vers");
			return UNKNOWN;
		}
	}

	/** The release of a version number such as "10.15.7" or "14.2". */
	public static MacVersion fromOSVersionString(String version) {
		if (version == null || version.isBlank()) {
			return UNKNOWN;
		}
		String[] parts = version.trim().split("\\.");
		// Releases before 11 are keyed by major.minor and later ones by major alone: 10.15.7 gives
		// 10.15 (Catalina), 14.2 gives 14 (Sonoma), and an unlisted 16 gives UNKNOWN.
		String key = "10".equals(parts[0]) && parts.length > 1 ? parts[0] + "." + parts[1] : parts[0];
		for (MacVersion v : values()) {
			if (v.number.equals(key)) {
				return v;
			}
		}
		return UNKNOWN;
	}
}
