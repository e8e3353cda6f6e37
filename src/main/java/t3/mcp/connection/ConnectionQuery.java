package t3.mcp.connection;

import java.time.Duration;

/**
 * How long a read of the connection tree on the UI thread may take, and whether a read that does
 * not finish in time fails with {@link ConnectionUnavailableException} or only logs a warning.
 */
final class ConnectionQuery {

    /**
     * Bounds only the wait for the UI thread's answer; what happens when it runs out depends on
     * throwOnFailure.
     */
    private final Duration timeout;
    private final boolean throwOnFailure;

    private ConnectionQuery(Duration timeout, boolean throwOnFailure) {
        this.timeout = timeout;
        this.throwOnFailure = throwOnFailure;
    }

    /** A query that fails when the UI cannot answer within the timeout. */
    static ConnectionQuery of(Duration timeout) {
        return new ConnectionQuery(timeout, true);
    }

    /** A query that only warns when the UI cannot answer within the timeout. */
    static ConnectionQuery ofDefault(Duration timeout) {
        return new ConnectionQuery(timeout, false);
    }

    Duration getTimeout() {
        return timeout;
    }

    /**
     * True only for queries made with of(Duration); queries from ofDefault only log a warning.
     */
    boolean shouldThrow() {
        return throwOnFailure;
    }
}
