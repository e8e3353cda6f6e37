package t3.utils.tools;

import org.apache.commons.lang3.StringUtils;
import org.pmw.tinylog.Logger;

/**
 * Turns a stored tool path back into a ToolBinary.
 */
public final class ToolLocator {

	private ToolLocator() {
	}

	/**
	 * Null for an empty path. With check set, a path that is not an executable file is logged and
	 * dropped (null); imported settings are taken as they are.
	 */
	public static ToolBinary locate(String path, boolean check) {
		if (StringUtils.isBlank(path)) {
			return null;
		}
		// Stored without surrounding spaces; the warning shows the path as given.
		ToolBinary tool = new ToolBinary(path.trim());
		// Without check, a path is kept even when no file is there.
		if (check && !tool.exists()) {
			Logger.warn("The tool {} is not an executable file; it is not used", path);
			return null;
		}
		return tool;
	}
}
