package t3.utils.logging;

import org.pmw.tinylog.Logger;

/**
 * Records that an error dialog was shown (its title and the kind of exception).
 */
public final class ErrorTelemetry {

	private ErrorTelemetry() {
	}

	public static void logError(String title, Throwable exception) {
		// A null exception is still logged, under "no exception".
		Logger.info("Error shown: {} ({})", title, exception == null ? "no exception" : exception.getClass().getName());
	}
}
