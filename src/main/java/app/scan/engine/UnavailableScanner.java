/*
 * A scanner that can never scan: its state is always UNAVAILABLE, its engine is empty, preload
 * does nothing, and both scan methods check their arguments and then throw SCANNER_UNAVAILABLE.
 */
package app.scan.engine;

import com.studio3t.pii.scanner.ScanReport;
import com.studio3t.pii.scanner.ScanRequest;

import java.time.Duration;
import java.util.Objects;
import java.util.Optional;

/** Fallback {@link Scanner}, always {@link ScannerState#UNAVAILABLE}, used when scanner creation fails. */
final class UnavailableScanner implements Scanner {

  /**
   * One shared instance is enough because the class has no fields.
   */
  static final UnavailableScanner INSTANCE = new UnavailableScanner();

  private UnavailableScanner() {}

  @Override
  public ScannerState state() {
    return ScannerState.UNAVAILABLE;
  }

  @Override
  public Optional<String> engine() {
    return Optional.empty();
  }

  @Override
  public void preload() {}

  @Override
  public ScanReport scan(ScanRequest request, Duration maxWait) throws ScanException {
    Objects.requireNonNull(request, "request");
    Objects.requireNonNull(maxWait, "maxWait");
    // The check runs before the failure, so an out-of-range maxWait throws
    // IllegalArgumentException here, just as it does for the lazy scanner.
    Timeouts.checkedTimeout(maxWait);
    throw new ScanException(ScannerErrorCode.SCANNER_UNAVAILABLE);
  }

  @Override
  public ScanReport scanJson(byte[] requestUtf8, Duration maxWait) throws ScanException {
    Objects.requireNonNull(requestUtf8, "requestUtf8");
    Objects.requireNonNull(maxWait, "maxWait");
    Timeouts.checkedTimeout(maxWait);
    throw new ScanException(ScannerErrorCode.SCANNER_UNAVAILABLE);
  }
}
