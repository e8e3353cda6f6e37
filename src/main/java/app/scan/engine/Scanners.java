package app.scan.engine;

import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import t3.utils.concurrent.AppExecutors;

/**
 * Factory and access point for the application-wide PII scanner.
 *
 * <p>The default scanner is created on the first call to {@link #defaultScanner()}; engine loading
 * is deferred to {@link Scanner#preload()} or the first scan. All callers share that one instance.
 */
public final class Scanners {

  private Scanners() {}

  /** The application-wide scanner. Never null. */
  public static Scanner defaultScanner() {
    return ScannerHolder.DEFAULT;
  }

  /** Begins the default scanner's background engine load when {@code enabled}. */
  public static void preload(BooleanSupplier enabled) {
    preloadWith(enabled, Scanners::defaultScanner);
  }

  static void preloadWith(BooleanSupplier enabled, Supplier<Scanner> factory) {
    // A disabled preload never touches defaultScanner, so the holder is not even created.
    if (!enabled.getAsBoolean()) {
      return;
    }
    Scanner scanner = null;
    try {
      scanner = factory.get();
      scanner.preload();
    } catch (Error e) {
      // Never let a preload failure reach the caller.
      if (scanner == null || scanner.state() != ScannerState.UNAVAILABLE) {
        ScannerLogger.logUnavailable("PRELOAD_FAILED", e);
      }
    }
  }

  /** Returns a scanner, falling back to {@link UnavailableScanner} if creation fails. */
  static Scanner createSafely(Supplier<Scanner> factory) {
    try {
      return factory.get();
    } catch (LinkageError | RuntimeException e) {
      ScannerLogger.logUnavailable("HOLDER_INIT_FAILED", e);
      return UnavailableScanner.INSTANCE;
    }
  }

  /** The default scanner, loading on the shared {@link AppExecutors#BACKGROUND} executor. */
  static Scanner createDefault() {
    return createOn(AppExecutors.BACKGROUND);
  }

  static Scanner createOn(Executor executor) {
    // Each load() call builds a fresh loader; LazyScanner calls it at most once.
    return createFrom(() -> new PiiScannerLoader().load(), executor);
  }

  static Scanner createFrom(EngineLoader loader, Executor executor) {
    return new LazyScanner(
        loader, executor, LazyScanner.permitsFor(Runtime.getRuntime().availableProcessors()));
  }
}
