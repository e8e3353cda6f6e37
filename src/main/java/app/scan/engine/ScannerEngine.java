package app.scan.engine;

import com.studio3t.pii.scanner.ScanReport;
import com.studio3t.pii.scanner.ScanRequest;

/**
 * Package-visible seam over the scanner engine ({@link PiiScannerAdapter} in production), so the
 * lazy loader can work against any implementation. Not part of the public surface.
 */
interface ScannerEngine {

  /** Runs one scan to completion; blocking, no timeout. */
  ScanReport scan(ScanRequest request);

  /** Runs one scan of a raw JSON document to completion; blocking, no timeout. */
  ScanReport scanJson(byte[] requestUtf8);

  /** Runs the one-time warm-up, including its self-test. */
  void warmUp() throws EngineLoadException;

  /**
   * The engine version as the loaded engine reports it; shown by the scanner's engine() and in the
   * ready log line.
   */
  String engineVersion();

  /**
   * A path for display in logs, not for loading; it may be abbreviated or read "unknown".
   */
  String libraryPath();
}
