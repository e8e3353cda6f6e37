package t3.eldanex.gui.support;

import java.nio.file.Path;

/**
 * A log file offered as a support ticket attachment: its path and the name shown on its chip.
 */
record LogFile(Path path, String displayName) {

	static LogFile of(Path path) {
		Path parent = path.getParent();
		// Files in sub-folders (MCP server, export logs) show their folder, so equal names stay apart.
		String name = parent != null && parent.getFileName() != null && !isSettingsLevel(path)
				? parent.getFileName() + "/" + path.getFileName()
				: path.getFileName().toString();
		return new LogFile(path, name);
	}

	private static boolean isSettingsLevel(Path path) {
		String file = path.getFileName().toString();
		// These names stay bare even inside a folder, e.g. "exception.txt" in a folder "logs"
		// shows as "exception.txt".
		return file.startsWith("log") || file.contains("exception") || file.endsWith("audit.log");
	}

	/** What a dismissal is remembered by: the absolute path. */
	String key() {
		// Absolute and normalized, so the same file reached through different relative paths is
		// remembered once.
		return path.toAbsolutePath().normalize().toString();
	}
}
