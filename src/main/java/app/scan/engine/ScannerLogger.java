package app.scan.engine;

import org.pmw.tinylog.Logger;

/**
 * Emits the scanner's lifecycle log lines: fixed text, an engine version, a (home-abbreviated)
 * library path, {@link TimingStats}, and a failure {@code reason} code.
 */
public final class ScannerLogger {

  private ScannerLogger() {}

  /**
   * Called only after a successful load and warm-up.
   */
  static void logReady(String engineVersion, String libraryPath, TimingStats stats) {
    Logger.info(
        "PII scanner ready: engine {}, library {}, load {} ms, warm-up {} ms, total {} ms,"
            + " permits {}",
        engineVersion,
        libraryPath,
        stats.loadMillis(),
        stats.warmUpMillis(),
        stats.totalMillis(),
        stats.permits());
  }

  /**
   * Logged at warn level with the cause's stack trace; reason is a short stable code.
   */
  static void logUnavailable(String reason, Throwable cause) {
    Logger.warn(cause, "PII scanner unavailable: {}", reason);
  }
}
