package t3.mongomcp;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;
import org.pmw.tinylog.Logger;

/**
 * Installs the MongoDB MCP server that ships with the installation into its folder in the settings
 * folder, where the AI integrations start it from. The copy is renewed when the bundled version
 * (its {@value #VERSION_FILE}) differs from the installed one.
 */
public final class McpInstaller {

	static final String VERSION_FILE = "version.txt";

	private final Path installDir;

	public McpInstaller(String installDir) {
		this.installDir = Paths.get(installDir);
	}

	/** Whether this installation ships the MCP server. */
	public static boolean isSupported() {
		return Files.isRegularFile(McpPaths.getBundledDir().resolve(VERSION_FILE));
	}

	public void install() throws IOException {
		Path bundled = McpPaths.getBundledDir();
		// Stripped so a trailing newline does not make equal versions differ. Fails with an
		// IOException when the bundle has no version file, which isSupported tests for.
		String version = Files.readString(bundled.resolve(VERSION_FILE), StandardCharsets.UTF_8).strip();
		Path installedVersion = installDir.resolve(VERSION_FILE);
		// The same version already installed: nothing is copied. A missing version file counts as
		// not installed.
		if (Files.isRegularFile(installedVersion) && Files.readString(installedVersion, StandardCharsets.UTF_8).strip().equals(version)) {
			return;
		}
		// Deleted first so files no longer in the bundle do not stay; the copy then brings the
		// bundle whole, its version file included.
		FileUtils.deleteDirectory(installDir.toFile());
		FileUtils.copyDirectory(bundled.toFile(), installDir.toFile());
		Logger.info("Installed MongoDB MCP server {} to {}", version, installDir);
	}
}
