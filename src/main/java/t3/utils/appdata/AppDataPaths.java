package t3.utils.appdata;

import java.nio.file.Path;

import app.platform.Services;

/**
 * Resolves paths to the regular edition's data folders.
 *
 * All folders live under the application folder inside the platform's user data directory:
 *
 * - `roaming` — settings such as connections and SQL connections
 * - `studio-3t/roaming` — further settings such as bookmarks
 * - `tasks` — task files
 *
 * This class only resolves paths — it does not check existence or read data.
 */
public final class AppDataPaths {
	/** The top-level application folder name. */
	private static final String APP_DIR_NAME = ".3T";

	private AppDataPaths() {
		// Utility class
	}

	/**
	 * Returns the path to the top-level application folder.
	 *
	 * @return the absolute path to the app data root
	 */
	public static Path getAppDataDir() {
		return getBaseDir().resolve(APP_DIR_NAME);
	}

	/**
	 * Returns the path to the regular edition's roaming folder.
	 *
	 * @return {@code <appdata>/roaming}
	 */
	public static Path getRoamingDir() {
		// Not the same folder as the product roaming folder used by getProductRoamingFile.
		return getAppDataDir().resolve("roaming");
	}

	/**
	 * Returns the path to a specific file inside the regular edition's roaming folder.
	 *
	 * @param relativePath the file or subfolder name relative to the roaming folder (e.g., "connections")
	 * @return {@code <appdata>/roaming/<relativePath>}
	 */
	public static Path getRoamingFile(String relativePath) {
		// relativePath is resolved as given, so a value with separators resolves into subfolders.
		return getRoamingDir().resolve(relativePath);
	}

	/**
	 * Returns the path to the regular edition's product settings folder.
	 *
	 * @return {@code <appdata>/studio-3t}
	 */
	public static Path getProductDir() {
		return getAppDataDir().resolve("studio-3t");
	}

	/**
	 * Returns the path to a specific file inside the product settings' roaming folder.
	 *
	 * @param relativePath the file or subfolder name (e.g., "bookmarks.settings")
	 * @return {@code <appdata>/studio-3t/roaming/<relativePath>}
	 */
	public static Path getProductRoamingFile(String relativePath) {
		// Resolves to <appdata>/studio-3t/roaming/<relativePath>, not
		// <appdata>/roaming/<relativePath>.
		return getProductDir().resolve("roaming").resolve(relativePath);
	}

	/**
	 * Returns the path to the regular edition's tasks folder.
	 *
	 * @return {@code <appdata>/tasks}
	 */
	public static Path getTasksDir() {
		return getAppDataDir().resolve("tasks");
	}

	/**
	 * Returns the platform's user data base directory.
	 *
	 * @return the absolute path to the platform's per-user data root
	 */
	private static Path getBaseDir() {
		// getAbsoluteFile makes every derived path absolute, even if the platform reports a
		// relative folder.
		return Services.getPlatform().getUserDataDir().getAbsoluteFile().toPath();
	}
}
