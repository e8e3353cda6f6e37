package app.utils;

import java.nio.file.Path;

/**
 * Paths of files and folders inside the settings folder (see {@link AppPaths}).
 */
public final class PathUtils {

	/**
	 * Holds only static methods, so no instance is made.
	 */
	private PathUtils() {
	}

	public static Path getSettingsDirectory() {
		return AppPaths.getSettingsDirectory();
	}

	/** A file in the settings folder. */
	public static Path resolvePath(String fileName) {
		return AppPaths.resolve(fileName);
	}

	/** The folder for program data such as local repositories. */
	public static Path dataDir() {
		// Resolved through AppPaths.resolve like any other settings file.
		return resolvePath("data");
	}

	/** The folder holding log.txt and its rotations. */
	public static Path logDirectory() {
		// The logs lie in the settings folder itself, not in a subfolder of it.
		return getSettingsDirectory();
	}

	/** The legacy licence file that an activation may delete. */
	public static Path getLicenseFilePath() {
		return getSettingsDirectory().resolve("license.key");
	}
}
