package app.scan.engine;

import com.studio3t.pii.scanner.ScanReport;
import com.studio3t.pii.scanner.ScanRequest;

import java.time.Duration;
import java.util.Optional;

/**
 * The loaded-on-demand PII scan service.
 *
 * <p>Created through {@link Scanners}. {@code scan}/{@code scanJson} trigger the load if needed and
 * fail with {@link ScannerErrorCode#SCANNER_UNAVAILABLE} if the scanner is unavailable,
 * {@link ScannerErrorCode#NOT_READY} if it is not ready in time, or {@link ScannerErrorCode#BUSY}
 * if no scan permit frees up in time.
 */
public interface Scanner {

  /** The current lifecycle state. Never blocks. */
  ScannerState state();

  /** The engine version once loaded successfully, else empty. Never blocks. */
  Optional<String> engine();

  /** Kicks off the background engine load if not already requested. Idempotent. */
  void preload();

  /** Scans a request, waiting at most {@code maxWait} for readiness and a permit. */
  ScanReport scan(ScanRequest request, Duration maxWait) throws ScanException, InterruptedException;

  /** Scans a UTF-8 JSON request, waiting at most {@code maxWait} for readiness and a permit. */
  ScanReport scanJson(byte[] requestUtf8, Duration maxWait) throws ScanException, InterruptedException;
}
