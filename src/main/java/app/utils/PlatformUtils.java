package app.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.pmw.tinylog.Logger;

import t3.utils.os.LinuxVersion;
import t3.utils.os.MacVersion;
import t3.utils.os.OsVersion;
import t3.utils.os.WindowsVersion;

/** Used for static detection of supported operating systems. */
public enum PlatformUtils {
	WINDOWS,
	MAC,
	LINUX,
	OTHER;

	private static String osFullName;
	/**
	 * The current platform (operating system) detected, or <code>null</code> if not detected yet.
	 */
	private static PlatformUtils operatingSystem;

	private static OsVersion osVersion;

	public static PlatformUtils get() {
		if (operatingSystem == null) {
			// The name is lower-cased so the substring checks below can ignore case; a missing
			// property falls back to "generic", which is classified as OTHER.
			osFullName = System.getProperty("os.name", "generic").toLowerCase();
			// The Mac check must come before the Windows check, because "darwin" contains "win".
			if (osFullName.contains("mac") || osFullName.contains("darwin")) {
				operatingSystem = MAC;
			}
			else if (osFullName.contains("win")) {
				operatingSystem = WINDOWS;
			}
			else if (osFullName.contains("nux")) {
				operatingSystem = LINUX;
			}
			else {
				operatingSystem = OTHER;
			}
			determineOSVersion();
		}
		return operatingSystem;
	}

	public static boolean isArmMacOs()
	{
		// Calling isMac() first also triggers detection, if it has not run yet.
		return isMac() && System.getProperty("os.arch").equals("aarch64");
	}

	/**
	 * An instance method that returns the single static version, whichever constant it is called
	 * on.
	 */
	public OsVersion getVersion() {
		return osVersion;
	}

	public static boolean isWindows() {
		return WINDOWS.equals(get());
	}

	public static boolean isMac() {
		return MAC.equals(get());
	}

	public static boolean isAarch64(){ return System.getProperty("os.arch").equals("aarch64");}

	public static boolean isLinux() {
		return LINUX.equals(get());
	}

	public static boolean isOther() {
		return OTHER.equals(get());
	}

	/**
	 * @return the lower-cased value of the <i>os.name</i> property.
	 */
	public static String getFullName() {
		return osFullName;
	}

	/**
	 * @return name of the local computer.
	 */
	public static String getComputerName() {
		// Returns null when the variable is not set in the environment.
		return System.getenv(isWindows() ? "COMPUTERNAME" : "HOSTNAME");
	}

	/**
	 * Determines the OS version and logs the detected OS.
	 */
	private static void determineOSVersion() {
		String osVersionName = System.getProperty("os.version");
		if (LINUX.equals(operatingSystem)) {
			// On Linux and Mac the process-based lookup is tried first; the os.version string is
			// used only when that lookup reports UNKNOWN.
			osVersion = LinuxVersion.getVersionFromProcess();
			if(LinuxVersion.UNKNOWN.equals(osVersion)){
				osVersion = LinuxVersion.fromOSVersionString(osVersionName);
			}
		} else if (MAC.equals(operatingSystem)) {
			osVersion = MacVersion.getVersionFromProcess();
			if(MacVersion.UNKNOWN.equals(osVersion)){
				osVersion = MacVersion.fromOSVersionString(osVersionName);
			}
		} else if (WINDOWS.equals(operatingSystem)) {
			osVersion = WindowsVersion.fromOSVersionString(osVersionName, osFullName);
		} else {
			// For OTHER, osVersion stays null.
			Logger.warn("OS name is not known. OS Version is : " + osVersionName);
		}

		Logger.info("Detected OS: " + getOSInfoText());
	}

	/**
	 * Get text for reporting the detected OS.
	 */
	public static String getOSInfoText(){
		// Only OTHER can leave osVersion null, so only that branch guards against it; the other
		// platforms always received a version in determineOSVersion.
		return isOther() ? "Unknown OS with version: " + (osVersion == null ? "unknown" : osVersion.getVersionName()) : osVersion.getOSInfo();
	}

	public static boolean isUbuntu20_04(){
		// The instanceof check is false both before detection and on non-Linux systems.
		if (osVersion instanceof LinuxVersion)
		{
			return LinuxVersion.UBUNTU20_04.equals(osVersion);
		}
		else
		{
			return false;
		}
	}
	public static boolean isUbuntu22_04(){
		if (osVersion instanceof LinuxVersion)
		{
			return LinuxVersion.UBUNTU22_04.equals(osVersion);
		}
		else
		{
			return false;
		}
	}
	public static boolean isUbuntuWayland(){
		String windowSystemType = null;
		// The environment variable is read first; if it is absent, a shell is started to echo it,
		// and only the first line of its output is read.
		if ((windowSystemType = System.getenv("XDG_SESSION_TYPE")) == null){
			try
			{
				String[] command = new String[3];
				command[0] = "sh";
				command[1] = "-c";
				command[2] = "echo $XDG_SESSION_TYPE";
				Process process = Runtime.getRuntime().exec(command);
				BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
				windowSystemType=reader.readLine();
			}
			catch (IOException e)
			{
				// On failure, windowSystemType stays null and the method returns false.
				Logger.warn(e, "Cannot run run command to get Ubuntu windowing system");
			}
		}
		if (windowSystemType != null){
				// A substring match, so any session type containing "wayland" counts.
				return windowSystemType.contains("wayland");
		}
		return false;
	}

	public static boolean isMacOsMonterey()
	{
		if (osVersion instanceof MacVersion)
		{
			return MacVersion.MONTEREY.equals(osVersion);
		}
		else
		{
			return false;
		}
	}

	public static boolean isMacOsVentura()
	{
		if (osVersion instanceof MacVersion)
		{
			return MacVersion.VENTURA.equals(osVersion);
		}
		else
		{
			return false;
		}
	}

	public static boolean isMacOsSonoma()
	{
		if (osVersion instanceof MacVersion)
		{
			return MacVersion.SONOMA.equals(osVersion);
		}
		else
		{
			return false;
		}
	}

	public static boolean isMacCatalinaOrEarlier()
	{
		if (osVersion instanceof MacVersion)
		{
			// An UNKNOWN Mac version is counted as Catalina or earlier.
			return MacVersion.CATALINA.equals(osVersion) || MacVersion.MOJAVE.equals(osVersion) || MacVersion.HIGH_SIERRA.equals(osVersion) || MacVersion.SIERRA.equals(
				osVersion) || MacVersion.UNKNOWN.equals(osVersion);
		}
		else
		{
			return false;
		}
	}
}
