package t3.utils.os;

/** Windows releases, from the os.name and os.version properties. */
public enum WindowsVersion implements OsVersion {
	WINDOWS_7("Windows 7"),
	WINDOWS_8("Windows 8"),
	WINDOWS_10("Windows 10"),
	WINDOWS_11("Windows 11"),
	WINDOWS_SERVER("Windows Server"),
	UNKNOWN("Windows");

	private final String versionName;

	WindowsVersion(String versionName) {
		this.versionName = versionName;
	}

	@Override
	public String getVersionName() {
		return versionName;
	}

	@Override
	public String getOSInfo() {
		return versionName;
	}

	/** The release named by os.name (lower case accepted), falling back on the os.version number. */
	public static WindowsVersion fromOSVersionString(String osVersion, String osName) {
		// A null os.name counts as an empty name, leaving only the os.version fallback.
		String name = osName == null ? "" : osName.toLowerCase();
		// The order matters. Server is checked first, since "Windows Server 2008" contains "8" and
		// would otherwise read as WINDOWS_8.
		if (name.contains("server")) {
			return WINDOWS_SERVER;
		}
		if (name.contains("11")) {
			return WINDOWS_11;
		}
		if (name.contains("10")) {
			return WINDOWS_10;
		}
		if (name.contains("8")) {
			return WINDOWS_8;
		}
		if (name.contains("7")) {
			return WINDOWS_7;
		}
		// This is reached only when os.name has none of the numbers above.
		if (osVersion != null && osVersion.startsWith("10.")) {
			return WINDOWS_10;
		}
		return UNKNOWN;
	}
}
