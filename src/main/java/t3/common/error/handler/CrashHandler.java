package t3.common.error.handler;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.pmw.tinylog.Logger;

import app.utils.PathUtils;
import app.utils.PermissionChecker;

/**
 * <p>Handles the exceptions that reach the top of the UI thread: each one is logged and written as
 * a crash report ({@value #CRASH_FILE_NAME} in the log folder: a "Crash occurred" line, the date,
 * the version and the stack trace), which the next start finds and tells the user about.
 * Listeners, such as the error reporter, are told of each crash.
 */
public enum CrashHandler {
	INSTANCE;

	public static final String CRASH_FILE_NAME = "global_exception.log";

	/**
	 * Copy-on-write, so a listener added while a crash is being handled does not disturb the loop,
	 * which walks a snapshot.
	 */
	private final List<Consumer<Throwable>> listeners = new CopyOnWriteArrayList<>();

	public static CrashHandler getInstance() {
		return INSTANCE;
	}

	public void addListener(Consumer<Throwable> listener) {
		listeners.add(listener);
	}

	/**
	 * The crash is logged, then written to the file, then passed to the listeners, so the report
	 * exists even when a listener fails. A listener's RuntimeException is logged and the remaining
	 * listeners still run.
	 */
	public void handleCaughtException(Throwable e) {
		Logger.error(e, "Unhandled exception on the UI thread");
		writeCrashReport(e);
		for (Consumer<Throwable> listener : listeners) {
			try {
				listener.accept(e);
			} catch (RuntimeException ex) {
				Logger.warn(ex, "Crash listener failed");
			}
		}
	}

	static Path getCrashFile() {
		return PathUtils.logDirectory().resolve(CRASH_FILE_NAME);
	}

	private static void writeCrashReport(Throwable e) {
		StringWriter trace = new StringWriter();
		e.printStackTrace(new PrintWriter(trace));
		// The log collector starts a report at its "Crash occurred" line and reads the date below it.
		String report = "Crash occurred\n"
				+ new Date() + "\n"
				+ "Version: " + PermissionChecker.getVersion() + "\n"
				+ "Thread: " + Thread.currentThread().getName() + "\n\n"
				+ trace;
		try {
			Path file = getCrashFile();
			Files.createDirectories(file.getParent());
			// The default open options truncate an existing file, so only the latest crash report
			// is kept.
			Files.writeString(file, report, StandardCharsets.UTF_8);
		} catch (IOException ex) {
			// A report that cannot be written is only logged, so handling a crash never throws
			// from here.
			Logger.warn(ex, "Cannot write the crash report");
		}
	}
}
