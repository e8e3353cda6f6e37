package app.scan.engine;

/**
 * Initialization-on-demand holder for the application-wide scanner. Class-loading rules make the
 * {@code DEFAULT} field initialize exactly once, the first time {@link Scanners#defaultScanner()}
 * is called.
 */
final class ScannerHolder {

  private ScannerHolder() {}

  /**
   * createSafely means a failure here yields the unavailable fallback instead of an initialization
   * error that would break every later access.
   */
  static final Scanner DEFAULT = Scanners.createSafely(Scanners::createDefault);
}
