package app.scan.engine;

/**
 * Where a scanner is in its lifecycle: not yet requested, loading, loaded and ready, or unavailable.
 */
public enum ScannerState {
  /**
   * Reported until preload() or the first scan requests the load.
   */
  NOT_LOADED,
  LOADING,
  READY,
  /**
   * Final; the load is never retried.
   */
  UNAVAILABLE
}
