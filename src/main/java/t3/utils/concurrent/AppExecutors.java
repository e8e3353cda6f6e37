package t3.utils.concurrent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.utils.BackgroundTask;

/**
 * Shared executors of the program.
 */
public final class AppExecutors {

    /** Daemon threads for housekeeping and other work off the UI thread. */
    public static final ExecutorService BACKGROUND = Executors.newCachedThreadPool(BackgroundTask.threadFactory("background"));

    /**
     * The class only holds shared executors, so it is never instantiated.
     */
    private AppExecutors() {
    }
}
