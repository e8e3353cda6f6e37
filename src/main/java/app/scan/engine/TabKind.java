package app.scan.engine;

/**
 * The outcome of one engine load: the state it leaves the scanner in and, when ready, the engine.
 */
record TabKind(ScannerState state, ScannerEngine engine) {

  /** A load that failed; the scanner is unavailable for good. */
  static final TabKind FAILED = new TabKind(ScannerState.UNAVAILABLE, null);
}
