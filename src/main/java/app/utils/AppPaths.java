package app.utils;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.lang3.SystemUtils;

/**
 * Where the program keeps its files: the settings folder in the user's home folder (settings,
 * saved state, logs) and the installation folder (bundled tools).
 */
public final class AppPaths {

	/** Home folder used when the system gives none. */
	public static final String DEFAULT_USER_HOME = ".";

	/** Name of the settings folder inside the user's home folder. */
	static final String SETTINGS_FOLDER_NAME = ".acme-workbench";

	private AppPaths() {
	}

	/** The settings folder, {@code <user home>/.acme-workbench}; read anew on each call. */
	public static Path getSettingsDirectory() {
		// A home of "." is made absolute against the working directory.
		return Paths.get(System.getProperty("user.home", DEFAULT_USER_HOME), SETTINGS_FOLDER_NAME).toAbsolutePath();
	}

	/** A file in the settings folder; the folder is created if it is missing. */
	public static Path resolve(String fileName) {
		Path dir = getSettingsDirectory();
		// The result of mkdirs is not checked; if the folder cannot be made, the returned path
		// still points into it.
		dir.toFile().mkdirs();
		return dir.resolve(fileName);
	}

	/** The folder the program was started from. */
	public static Path getInstallDirectory() {
		// This is the working directory, so starting the program from elsewhere moves where the
		// bundled tools are looked for.
		return Paths.get(System.getProperty("user.dir", DEFAULT_USER_HOME)).toAbsolutePath();
	}

	/** The mongosh executable shipped with the program. */
	public static Path getBundledMongoshPath() {
		return getInstallDirectory().resolve("mongosh").resolve("bin")
				.resolve(SystemUtils.IS_OS_WINDOWS ? "mongosh.exe" : "mongosh");
	}
}
