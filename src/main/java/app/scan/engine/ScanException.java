package app.scan.engine;

/**
 * The scan caller's error type. Carries a {@link ScannerErrorCode} for dispatch; the message is
 * the code's name.
 */
public class ScanException extends Exception {

  /**
   * Never null when constructed from a valid code; callers dispatch on it.
   */
  private final ScannerErrorCode errorCode;

  ScanException(ScannerErrorCode errorCode) {
    super(errorCode.name());
    this.errorCode = errorCode;
  }

  /** Keeps the underlying cause reachable. */
  ScanException(ScannerErrorCode errorCode, Throwable cause) {
    super(errorCode.name(), cause);
    this.errorCode = errorCode;
  }

  public ScannerErrorCode getErrorCode() {
    return errorCode;
  }
}
