package t3.eldanex.mongodb.app;

import org.pmw.tinylog.Configurator;
import org.pmw.tinylog.Level;
import org.pmw.tinylog.labelers.CountLabeler;
import org.pmw.tinylog.policies.SizePolicy;
import org.pmw.tinylog.writers.ConsoleWriter;
import org.pmw.tinylog.writers.RollingFileWriter;

import app.utils.AppPaths;
import app.utils.PermissionChecker;

/**
 * <p>The program's entry point: records the start time, sets up logging and hands over to
 * {@link ApplicationRunner#run()} on the main thread, which becomes the SWT UI thread.
 */
public final class WorkbenchApp {

	/** When the program was started; ApplicationRunner logs the startup time against it. */
	public static long startTimeMillis;

	/** The log file in the settings folder; rotated copies are log.1.txt, log.2.txt, ... */
	private static final String LOG_FILE_NAME = "log.txt";
	private static final int LOG_BACKUPS = 10;
	/**
	 * 10 MiB per file; with 10 backups plus the current file, logs stay near 110 MiB at most.
	 */
	private static final int LOG_FILE_SIZE = 10 * 1024 * 1024;

	private WorkbenchApp() {
	}

	public static void main(String[] args) {
		// Taken before logging is set up, so the startup time logged later counts from the very
		// start of main.
		startTimeMillis = System.currentTimeMillis();
		// Logging must be active before anything logs, or the version line would miss the log
		// file.
		configureLogging();
		VersionLogger.logVersion();
		ApplicationRunner.run();
	}

	/**
	 * Each entry is a header line "yyyy-MM-dd'T'HH:mm:ssZ [thread] Class.method()" and the level and
	 * message on the next line ("LEVEL: message"), as the log collector reads the log.
	 */
	public static void configureLogging() {
		// Development builds log at debug level and also to the console.
		boolean debug = PermissionChecker.isDebugMode();
		Configurator configurator = Configurator.defaultConfig()
				.level(debug ? Level.DEBUG : Level.INFO)
				.formatPattern("{date:yyyy-MM-dd'T'HH:mm:ssZ} [{thread}] {class_name}.{method}()\n{level}: {message}")
				.writer(new RollingFileWriter(AppPaths.resolve(LOG_FILE_NAME).toString(), LOG_BACKUPS, new CountLabeler(), new SizePolicy(LOG_FILE_SIZE)));
		// The file writer is always present; debug mode only adds the console on top of it.
		if (debug) configurator.addWriter(new ConsoleWriter());
		configurator.activate();
	}
}
