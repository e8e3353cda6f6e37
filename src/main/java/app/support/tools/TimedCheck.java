package app.support.tools;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.LongSupplier;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.pmw.tinylog.Logger;

/** 검사를 시도당 시간 한도와 예산 시계로 감싸 실행하는 상한 장치. */
public final class TimedCheck {

    static final String TIME_LIMIT_REASON = "time limit reached";
    static final String INTERRUPTED_REASON = "interrupted";
    // 실패 스택 요약에 남기는 프레임 수.
    private static final int STACK_DEPTH = 5;
    // 예산이 주어지지 않았을 때 쓰는 사실상 무한한 예산(약 100년).
    private static final Duration MAX_BUDGET = Duration.ofDays(36_500L);

    private final Duration checkTime;
    private final Deadline budget;
    private final LongSupplier clock;
    // 예산에 맞춰 줄인 한도 안에서 검사가 끝나지 않아 예산이 다 닳았음을 표시한다.
    private boolean limitReached;

    /** 시도당 시간과 예산을 쥔 상한 장치를 만든다. */
    public TimedCheck(Duration checkTime, Deadline budget) {
        this(checkTime, budget, System::nanoTime);
    }

    /** 시도당 한도와 예산 데드라인과 시계를 쥔 상한 장치를 만든다. 한도는 양수여야 한다. */
    public TimedCheck(Duration checkTime, Deadline budget, LongSupplier clock) {
        // Zero or null limits are refused here, so later waits always have a positive bound.
        if (!isPositive(checkTime)) {
            throw new IllegalArgumentException("the per-check time must be positive");
        }
        this.checkTime = checkTime;
        // Without a budget, a roughly century-long deadline on the same clock keeps the budget
        // logic uniform.
        this.budget = budget == null ? new Deadline(MAX_BUDGET, clock) : budget;
        this.clock = clock;
    }

    private static boolean isPositive(Duration duration) {
        return duration != null && duration.compareTo(Duration.ZERO) > 0;
    }

    /**
     * 검사를 예산과 시간 한도 안에서 실행해 걸린 시간을 붙인 결과를 돌려준다.
     * 한도를 넘긴 작업 스레드에는 인터럽트만 보낸다.
     */
    public CheckResult run(Enum type, Supplier query) {
        long started = clock.getAsLong();
        CheckResult verdict = runWithBudget(type, query);
        Duration elapsed = Duration.ofNanos(clock.getAsLong() - started);
        return verdict.withElapsed(elapsed);
    }

    private CheckResult runWithBudget(Enum type, Supplier query) {
        if (Thread.currentThread().isInterrupted()) {
            return CheckResult.unavailable(type, INTERRUPTED_REASON);
        }
        // 예산이 이미 닳았을 땐 검사를 부르지도 않는다.
        Duration remaining = budget.remaining();
        // Once a clamped attempt timed out, every later check is refused even if the clock shows
        // time left.
        if (limitReached || remaining.isZero()) {
            return CheckResult.unavailable(type, TIME_LIMIT_REASON);
        }
        // If the remaining budget is no larger than the per-check limit, the wait is cut to the
        // budget and a timeout then exhausts it.
        boolean clamped = remaining.compareTo(checkTime) <= 0;
        return runAsync(type, query, clamped ? remaining : checkTime, clamped);
    }

    private CheckResult runAsync(Enum type, Supplier query, Duration limit,
                                  boolean clamped) {
        CompletableFuture result = new CompletableFuture<>();
        // Each check runs on its own thread, so a stuck query cannot block the caller past the
        // limit.
        Thread worker = new Thread(() -> completeFuture(result, query),
                "support-check-" + type.name());
        // Daemon, so a worker that ignores interruption does not keep the JVM alive.
        worker.setDaemon(true);
        worker.start();
        try {
            CheckResult verdict = (CheckResult) result.get(
                    toMillisClamped(limit), TimeUnit.MILLISECONDS);
            // A query that returns null is reported as unavailable, not passed on as null.
            return verdict == null ? CheckResult.unavailable(type, "the check returned no result") : verdict;
        } catch (TimeoutException e) {
            // Interruption is only a request; the worker may keep running, and any late result is
            // discarded.
            worker.interrupt();
            return timedOut(type, limit, clamped);
        } catch (ExecutionException e) {
            // Unwraps to the query's own exception so the reported name is meaningful.
            return failed(type,
                    e.getCause() == null ? e : e.getCause());
        } catch (CancellationException e) {
            // 취소된 완료도 실패 결과로 돌려준다.
            return failed(type, e);
        } catch (InterruptedException e) {
            worker.interrupt();
            // Restores the caller's interrupt flag after get() cleared it, so later checks return
            // "interrupted" at once.
            Thread.currentThread().interrupt();
            return CheckResult.unavailable(type, INTERRUPTED_REASON);
        }
    }

    // 한도를 밀리초로 바꾸되 최소 1로 두고, 넘치면 Long.MAX_VALUE로 누른다.
    static long toMillisClamped(Duration duration) {
        try {
            // Sub-millisecond limits round up to 1 ms, so get never waits zero.
            return Math.max(1L, duration.toMillis());
        } catch (ArithmeticException e) {
            return Long.MAX_VALUE;
        }
    }

    private CheckResult timedOut(Enum type, Duration limit,
                                  boolean clamped) {
        // Only a clamped timeout marks the budget spent; an ordinary per-check timeout leaves
        // later checks runnable.
        limitReached = limitReached || clamped;
        String reason = clamped ? TIME_LIMIT_REASON
                : "timed out after " + Formats.formatDuration(limit);
        Logger.debug("Check {0} did not finish: {1}", type.name(), reason);
        return CheckResult.unavailable(type, reason);
    }

    private static void completeFuture(CompletableFuture result, Supplier query) {
        try {
            result.complete((CheckResult) query.get());
        } catch (Throwable thrown) {
            result.completeExceptionally(thrown);
        }
    }

    /** 던진 자리의 스택 요약 — 위쪽 프레임을 클래스명.메서드:줄 꼴로 쉼표로 나열해 대괄호로 감싼다. */
    static String stackSummary(Throwable thrown, int depth) {
        return Arrays.stream(thrown.getStackTrace())
                .limit(depth)
                .map(frame -> frame.getClassName() + "." + frame.getMethodName()
                        + ":" + frame.getLineNumber())
                .collect(Collectors.joining(", ", "[", "]"));
    }

    private static CheckResult failed(Enum type, Throwable thrown) {
        // Only the simple class name goes into the result, so the message text of the exception is
        // never exposed there.
        String failure = thrown.getClass().getSimpleName();
        // 어느 검사가 어떤 예외로 실패했는지 경고로 남긴다.
        Logger.warn("Check {0} failed: {1}", type.name(), failure);
        // 스택 요약은 debug 로그에 남긴다.
        Logger.debug("Check {0} failed in {1}", type.name(), stackSummary(thrown, STACK_DEPTH));
        return CheckResult.unavailable(type, "the check failed: " + failure);
    }
}
