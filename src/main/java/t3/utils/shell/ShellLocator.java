package t3.utils.shell;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.commons.lang3.StringUtils;
import org.pmw.tinylog.Logger;

/**
 * Turns a stored shell path back into a ShellBinary.
 */
public final class ShellLocator {

	private ShellLocator() {
	}

	/**
	 * Null for an empty path. With check set, a path that is not an executable file is logged and
	 * dropped (null); imported settings are taken as they are.
	 */
	public static ShellBinary locate(String path, boolean check) {
		if (StringUtils.isBlank(path)) {
			return null;
		}
		// The check and the stored binary both use the trimmed path, so spaces around a stored
		// setting do not make it fail.
		if (check && !Files.isExecutable(Paths.get(path.trim()))) {
			Logger.warn("The shell {} is not an executable file; it is not used", path);
			return null;
		}
		return new ShellBinary(path.trim());
	}
}
