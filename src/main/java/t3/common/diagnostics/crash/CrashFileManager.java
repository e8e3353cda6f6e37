package t3.common.diagnostics.crash;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.pmw.tinylog.Logger;

import app.utils.PathUtils;
import t3.common.error.handler.CrashHandler;

/**
 * The crash report that the crash handler writes: at the next start it is moved aside to
 * {@value #LAST_CRASH_FILE_NAME}, where the log collectors still find it.
 */
public final class CrashFileManager {

	public static final String LAST_CRASH_FILE_NAME = "last_global_exception.log";

	private static final CrashFileManager instance = new CrashFileManager();

	private CrashFileManager() {
	}

	public static CrashFileManager getInstance() {
		return instance;
	}

	/**
	 * Moves the crash report of an earlier run aside.
	 *
	 * @return whether there was one, that is whether the program crashed last time
	 */
	public boolean removeCrashFile() {
		Path dir = PathUtils.logDirectory();
		Path crashFile = dir.resolve(CrashHandler.CRASH_FILE_NAME);
		// With no report, or a directory of that name, nothing is moved.
		if (!Files.isRegularFile(crashFile)) return false;
		try {
			// Replaces the report kept last time, so only the newest one is kept.
			Files.move(crashFile, dir.resolve(LAST_CRASH_FILE_NAME), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			Logger.warn(e, "Cannot move the crash report aside");
		}
		// True even when the move failed; the report then stays, and the next start reports a
		// crash again.
		return true;
	}
}
