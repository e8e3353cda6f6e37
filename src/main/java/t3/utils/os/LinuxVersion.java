/*
 * Classifies the running Linux from the ID, VERSION_ID and PRETTY_NAME keys of /etc/os-release.
 * Ubuntu 20.04, 22.04 and 24.04 get their own constants, any other readable release is OTHER, and
 * an unreadable one is UNKNOWN.
 */
package t3.utils.os;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.pmw.tinylog.Logger;

/** Linux distributions the program tells apart (the Ubuntu releases with their own SWT quirks). */
public enum LinuxVersion implements OsVersion {
	UBUNTU20_04("Ubuntu 20.04"),
	UBUNTU22_04("Ubuntu 22.04"),
	UBUNTU24_04("Ubuntu 24.04"),
	OTHER("Linux"),
	UNKNOWN("Unknown Linux");

	private final String versionName;
	/**
	 * Set by fromOsRelease on the shared constant, so each parse replaces what getOSInfo appends
	 * for that constant.
	 */
	private String detail = "";

	LinuxVersion(String versionName) {
		this.versionName = versionName;
	}

	@Override
	public String getVersionName() {
		return versionName;
	}

	@Override
	public String getOSInfo() {
		return "Linux " + versionName + (detail.isEmpty() ? "" : " (" + detail + ")");
	}

	/** Reads /etc/os-release; UNKNOWN when it cannot be read. */
	public static LinuxVersion getVersionFromProcess() {
		try {
			Path release = Path.of("/etc/os-release");
			if (!Files.isReadable(release)) {
				return UNKNOWN;
			}
			return fromOsRelease(Files.readAllLines(release));
		} catch (IOException | RuntimeException e) {
			Logger.debug(e, "Cannot read the Linux release");
			return UNKNOWN;
		}
	}

	static LinuxVersion fromOsRelease(List<String> lines) {
		String id = "";
		String version = "";
		String pretty = "";
		for (String line : lines) {
			// Takes the text after the first '=', with quotes dropped and trimmed, so
			// VERSION_ID="22.04" gives 22.04; a line without '=' gives an empty value.
			String value = line.contains("=") ? line.substring(line.indexOf('=') + 1).replace("\"", "").trim() : "";
			if (line.startsWith("ID=")) {
				id = value;
			} else if (line.startsWith("VERSION_ID=")) {
				version = value;
			} else if (line.startsWith("PRETTY_NAME=")) {
				pretty = value;
			}
		}
		LinuxVersion found = OTHER;
		// Only an Ubuntu ID with a listed version maps to a specific constant; Ubuntu 23.10 or any
		// other distribution stays OTHER.
		if ("ubuntu".equalsIgnoreCase(id)) {
			switch (version) {
			case "20.04" -> found = UBUNTU20_04;
			case "22.04" -> found = UBUNTU22_04;
			case "24.04" -> found = UBUNTU24_04;
			default -> found = OTHER;
			}
		}
		found.detail = pretty;
		return found;
	}

	/** The version from the os.version property (the kernel version): only OTHER or UNKNOWN. */
	public static LinuxVersion fromOSVersionString(String osVersion) {
		return osVersion == null || osVersion.isBlank() ? UNKNOWN : OTHER;
	}
}
