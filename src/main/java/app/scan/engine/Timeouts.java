/*
 * Validates a scan's maxWait. A negative duration, or one over ten minutes, throws
 * IllegalArgumentException; any other value is returned unchanged.
 */
package app.scan.engine;

import java.time.Duration;

/** Timeout-policy helpers shared by {@link LazyScanner} and {@link UnavailableScanner}. */
final class Timeouts {

  private static final Duration MAX_WAIT = Duration.ofMinutes(10);

  private Timeouts() {
  }

  static Duration checkedTimeout(final Duration candidate) {
    if (!isWithinLimit(candidate)) {
      throw new IllegalArgumentException("maxWait must be between 0 and 10 minutes: " + candidate);
    }
    return candidate;
  }

  private static boolean isWithinLimit(final Duration candidate) {
    // Both bounds are inclusive, so zero and exactly ten minutes pass.
    return !candidate.isNegative() && candidate.compareTo(MAX_WAIT) <= 0;
  }
}
