/*
 * Keeps one FirstLookState per collection key, so all callers for a collection share one attempt
 * as well as the executor, clock, limits and stats. getResult creates the state lazily and hands
 * the wait to it.
 */
package app.query.lookup;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executor;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import app.query.masking.FirstLookHandle;
import app.query.remembered.CollectionKey;

public final class FirstLookRegistry {

    private final Executor executor;
    private final LongSupplier clock;
    private final LookupLimits limits;
    private final FirstLookStats stats = new FirstLookStats();
    private final ConcurrentMap<CollectionKey, FirstLookState> attempts = new ConcurrentHashMap<>();

    FirstLookRegistry(Executor executor, LongSupplier clock, LookupLimits limits) {
        this.executor = Objects.requireNonNull(executor, "executor");
        this.clock = Objects.requireNonNull(clock, "clock");
        this.limits = Objects.requireNonNull(limits, "limits");
    }

    /**
     * Returns the shared instance held in LookupDefaults.
     */
    public static FirstLookRegistry getInstance() {
        return LookupDefaults.DEFAULT_TRACKER;
    }

    public FirstLookHandle getResult(CollectionKey key, Supplier sampler) {
        Objects.requireNonNull(sampler, "sampler");
        // A null key returns NONE without sampling, although the sampler must still be non-null.
        if (key == null) {
            return FirstLookHandle.NONE;
        }
        // A plain get avoids computeIfAbsent for keys that already exist. computeIfAbsent makes
        // concurrent callers for a new key end up with the same state.
        FirstLookState state = attempts.get(key);
        if (state == null) {
            state = attempts.computeIfAbsent(
                    key,
                    ignored -> new FirstLookState(executor, clock, limits, stats)
            );
        }
        return state.awaitResult(sampler);
    }

    public StatsSnapshot getStats() {
        return stats.snapshot();
    }

    @Override
    public String toString() {
        return "FirstLookRegistry[collections=" + attempts.size()
                + ", " + stats.snapshot() + "]";
    }
}
