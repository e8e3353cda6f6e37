package app.scan.engine;

/**
 * Stable error codes a scan caller can map to its own user-facing messages.
 */
public enum ScannerErrorCode {
  /**
   * The engine failed to load, warm up or be created.
   */
  SCANNER_UNAVAILABLE,
  /**
   * The load did not finish before the deadline.
   */
  NOT_READY,
  /**
   * No permit freed before the deadline.
   */
  BUSY
}
