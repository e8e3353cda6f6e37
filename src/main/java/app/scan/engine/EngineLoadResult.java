package app.scan.engine;

/**
 * The outcome of one engine load: the state it leaves the scanner in and, when ready, the engine.
 */
record EngineLoadResult(ScannerState state, ScannerEngine engine) {

  /** A load that failed; the scanner is unavailable for good. */
  static final EngineLoadResult FAILED = new EngineLoadResult(ScannerState.UNAVAILABLE, null);
}
