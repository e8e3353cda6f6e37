package app.scan.engine;

/**
 * Loads a scanner engine; the caller then proves it works ({@linkplain ScannerEngine#warmUp warm-up}).
 */
@FunctionalInterface
interface EngineLoader {

  /**
   * Returns an engine not yet warmed up; failures must be reported as EngineLoadException with a
   * code.
   */
  ScannerEngine load() throws EngineLoadException;
}
