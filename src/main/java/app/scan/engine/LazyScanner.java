package app.scan.engine;

import com.studio3t.pii.scanner.ScanReport;
import com.studio3t.pii.scanner.ScanRequest;

import java.time.Duration;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

/**
 * {@link Scanner} that runs engine load and warm-up once on a background executor, then serves
 * scans through a bounded pool of permits.
 *
 * <p>The load result is held in a future: the engine on success, or {@link EngineLoadResult#FAILED} on
 * failure. One deadline per scan covers both waiting for the engine and acquiring a permit.
 */
public final class LazyScanner implements Scanner {

  private final EngineLoader loader;
  private final Executor executor;
  private final AtomicBoolean started = new AtomicBoolean();
  private final CompletableFuture<EngineLoadResult> future = new CompletableFuture<>();
  // Bounded scan admission; fair, so scan callers are admitted in arrival order.
  private final Semaphore permits;
  // Kept separately because Semaphore does not expose its initial permit count.
  private final int permitCount;
  // Stamped when the load is first requested (preload()), so the total time in the ready log is
  // measured from that point.
  private volatile long startNanos;

  /**
   * Derives the scan permit count from the host's logical processor count: {@code
   * clamp(n / 2, 1, 4)}.
   */
  static int permitsFor(int availableProcessors) {
    // For example 1 processor gives 1, 6 give 3, 16 give 4.
    return Math.max(1, Math.min(4, availableProcessors / 2));
  }

  /**
   * Constructs a scanner with an explicit permit count, which must be at least 1. {@link Scanners}
   * derives the count via {@link #permitsFor(int)}.
   */
  LazyScanner(EngineLoader loader, Executor executor, int nativeCallPermits) {
    if (nativeCallPermits < 1) {
      throw new IllegalArgumentException(
          "nativeCallPermits must be at least 1: " + nativeCallPermits);
    }
    this.loader = loader;
    this.executor = executor;
    this.permitCount = nativeCallPermits;
    this.permits = new Semaphore(nativeCallPermits, true);
  }

  @Override
  public ScannerState state() {
    // Checked before the future so a scanner never requested reads NOT_LOADED, not LOADING.
    if (!started.get()) {
      return ScannerState.NOT_LOADED;
    }
    final EngineLoadResult result = future.getNow(null);
    return result == null ? ScannerState.LOADING : result.state();
  }

  @Override
  public Optional<String> engine() {
    final EngineLoadResult result = future.getNow(null);
    return result == null || result.engine() == null
        ? Optional.empty()
        : Optional.of(result.engine().engineVersion());
  }

  @Override
  public void preload() {
    // Only the first caller starts the load; later calls and scans return at once.
    if (!started.compareAndSet(false, true)) {
      return;
    }
    // Stamped before submission so the total time includes queueing on the executor.
    startNanos = System.nanoTime();
    try {
      executor.execute(this::loadInBackground);
    } catch (RejectedExecutionException e) {
      // A rejected submission completes the future as FAILED, so waiting scans fail instead of
      // timing out.
      fail("EXECUTOR_REJECTED", e);
    } catch (RuntimeException e) {
      fail("EXECUTOR_FAILED", e);
    } catch (Error e) {
      // Never leave scans waiting on a future that nothing will complete; fail it before rethrowing.
      fail("EXECUTOR_FAILED", e);
      throw e;
    }
  }

  @Override
  public ScanReport scan(ScanRequest request, Duration maxWait) throws ScanException, InterruptedException {
    Objects.requireNonNull(request, "request");
    Objects.requireNonNull(maxWait, "maxWait");
    return execute(maxWait, engine -> engine.scan(request));
  }

  @Override
  public ScanReport scanJson(byte[] requestUtf8, Duration maxWait)
      throws ScanException, InterruptedException {
    Objects.requireNonNull(requestUtf8, "requestUtf8");
    Objects.requireNonNull(maxWait, "maxWait");
    return execute(maxWait, engine -> engine.scanJson(requestUtf8));
  }

  private ScanReport execute(Duration maxWait, Function<ScannerEngine, ScanReport> operation)
      throws ScanException, InterruptedException {
    // One deadline shared by both waits: a 5 s maxWait with 3 s spent on the engine leaves 2 s for
    // a permit.
    final long deadline = System.nanoTime() + Timeouts.checkedTimeout(maxWait).toNanos();
    // Makes sure the load was requested (a no-op if it already was).
    preload();
    final ScannerEngine engine = awaitEngine(deadline);
    // The permit is taken after the engine is ready, so waiting on the load holds no permit.
    acquirePermit(deadline);
    try {
      // The engine call itself is not bounded by the deadline.
      return operation.apply(engine);
    } finally {
      permits.release();
    }
  }

  private ScannerEngine awaitEngine(long deadline) throws ScanException, InterruptedException {
    final EngineLoadResult result;
    try {
      // A zero remaining time still returns a result that is already there.
      result = future.get(remainingNanos(deadline), TimeUnit.NANOSECONDS);
    } catch (TimeoutException e) {
      throw new ScanException(ScannerErrorCode.NOT_READY);
    } catch (ExecutionException e) {
      // Only reachable if the future completed exceptionally; load failures normally complete it
      // with FAILED.
      throw new ScanException(ScannerErrorCode.SCANNER_UNAVAILABLE, e);
    }
    if (result.engine() == null) {
      throw new ScanException(ScannerErrorCode.SCANNER_UNAVAILABLE);
    }
    return result.engine();
  }

  private void acquirePermit(long deadline) throws ScanException, InterruptedException {
    if (!permits.tryAcquire(remainingNanos(deadline), TimeUnit.NANOSECONDS)) {
      throw new ScanException(ScannerErrorCode.BUSY);
    }
  }

  private static long remainingNanos(long deadline) {
    return Math.max(0L, deadline - System.nanoTime());
  }

  private void fail(String reason, Throwable cause) {
    // Logs only if this call completed the future, so a failure is logged once.
    if (future.complete(EngineLoadResult.FAILED)) {
      ScannerLogger.logUnavailable(reason, cause);
    }
  }

  private void loadInBackground() {
    // Defaults to FAILED so the finally block completes the future even when loading throws.
    EngineLoadResult loadResult = EngineLoadResult.FAILED;
    try {
      loadResult = loadEngine();
    } catch (EngineLoadException e) {
      ScannerLogger.logUnavailable(e.getCode(), e);
    } catch (LinkageError e) {
      ScannerLogger.logUnavailable("LINKAGE_ERROR", e);
    } catch (RuntimeException e) {
      ScannerLogger.logUnavailable("UNEXPECTED_EXCEPTION", e);
    } catch (Error e) {
      // Fail the future so no caller hangs forever, then rethrow.
      fail("FATAL_ERROR", e);
      throw e;
    } finally {
      // Completes the future on every path; a no-op when fail() already completed it.
      future.complete(loadResult);
    }
  }

  private EngineLoadResult loadEngine() throws EngineLoadException {
    // Measured inside the task, so load time excludes queueing.
    final long afterConstruct = System.nanoTime();
    final ScannerEngine engine = loader.load();
    final long afterLoad = System.nanoTime();
    engine.warmUp(); // includes the self-test
    final long afterWarm = System.nanoTime();
    ScannerLogger.logReady(
        engine.engineVersion(),
        engine.libraryPath(),
        new TimingStats(
            toMillis(afterLoad - afterConstruct),
            toMillis(afterWarm - afterLoad),
            toMillis(afterWarm - startNanos),
            permitCount));
    return new EngineLoadResult(ScannerState.READY, engine);
  }

  private static long toMillis(long nanos) {
    return TimeUnit.NANOSECONDS.toMillis(nanos);
  }
}
