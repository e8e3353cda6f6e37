/*
 * Loads the scanner library and wraps it in the adapter that adds warm-up and self-test; a load
 * failure becomes an EngineLoadException.
 */
package app.scan.engine;

import com.studio3t.pii.scanner.PiiScanner;
import com.studio3t.pii.scanner.PiiScannerUnavailableException;

/** Production {@link EngineLoader}. */
class PiiScannerLoader implements EngineLoader {

  @Override
  public ScannerEngine load() throws EngineLoadException {
    try {
      return new PiiScannerAdapter(PiiScanner.load());
    } catch (PiiScannerUnavailableException e) {
      // The unavailability reason's enum name becomes the stable code that gets logged.
      throw new EngineLoadException(e.reason().name(), e);
    }
  }
}
