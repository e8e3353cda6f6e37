package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.task;

import java.util.concurrent.atomic.AtomicBoolean;

/** One masking run: its log, and whether it was asked to stop. */
public class CancellableTask {

    private final Notifier log = new Notifier();
    /**
     * Atomic, so a cancel from one thread is seen by the run checking on another.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean();

    public Notifier getLog() {
        return log;
    }

    public void cancel() {
        cancelled.set(true);
    }

    public boolean isCancelled() {
        return cancelled.get();
    }
}
