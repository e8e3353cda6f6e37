package app.support.tools;

import java.time.Duration;
import java.util.function.LongSupplier;

/** 잰 시작 시각과 시간 한도로 남은 시간을 셈하는 데드라인. */
public final class Deadline {

    private final Duration timeout;
    private final LongSupplier clock;
    private final long start;

    public Deadline(Duration timeout) {
        this(timeout, System::nanoTime);
    }

    public Deadline(Duration timeout, LongSupplier clock) {
        // Null or negative limits become zero, so such a deadline is expired from the start.
        this.timeout = timeout == null || timeout.isNegative() ? Duration.ZERO : timeout;
        this.clock = clock;
        // Start is read once here; all later remaining() calls measure against this reading of the
        // same clock.
        this.start = clock.getAsLong();
    }

    /** 한도에서 지난 시간을 뺀 남은 시간. 한도를 넘겼어도 0에 고정된다. */
    public Duration remaining() {
        // Elapsed time comes from clock differences, so a clock with an arbitrary origin such as
        // nanoTime still works.
        Duration left = timeout.minusNanos(clock.getAsLong() - start);
        return left.isNegative() ? Duration.ZERO : left;
    }

    /** 한도를 다 썼는가. */
    public boolean isExpired() {
        return remaining().isZero();
    }

    public Duration getTimeout() {
        return timeout;
    }
}
