package t3.core.history.store.local;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The collection history jobs running now (previews and restores), so that clearing the history
 * can stop them all first.
 */
public final class RunningHistoryJobs {

    /**
     * Insertion order is the cancelling order; the same action registered twice is kept once.
     */
    private static final Set<Runnable> running = new LinkedHashSet<>();

    private RunningHistoryJobs() {
    }

    /** Registers a job by the action that cancels it. */
    public static synchronized void register(Runnable cancel) {
        running.add(cancel);
    }

    public static synchronized void unregister(Runnable cancel) {
        running.remove(cancel);
    }

    public static void cancelAll() {
        Runnable[] all;
        // Copied and emptied under the lock; the cancel actions then run outside it, so one that
        // calls unregister does not change the set being iterated.
        synchronized (RunningHistoryJobs.class) {
            all = running.toArray(new Runnable[0]);
            running.clear();
        }
        for (Runnable cancel : all) {
            cancel.run();
        }
    }
}
