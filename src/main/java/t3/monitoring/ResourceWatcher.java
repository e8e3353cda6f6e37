package t3.monitoring;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.pmw.tinylog.Logger;

/**
 * Watches the memory of the program while it runs: the heap use is logged every minute at debug
 * level, and a warning is logged when the heap is nearly full.
 */
public final class ResourceWatcher {

	public static final ResourceWatcher instance = new ResourceWatcher();

	static final long PERIOD_SECONDS = 60;
	/** The share of the maximum heap above which a warning is logged. */
	static final double WARN_RATIO = 0.9;

	private ScheduledExecutorService executor;

	private ResourceWatcher() {
	}

	public synchronized void start() {
		// A second start does nothing; after stop a new executor can be started.
		if (executor != null) return;
		executor = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "ResourceWatcher");
			// A daemon thread, so the watcher does not keep the program running on exit.
			t.setDaemon(true);
			return t;
		});
		// The first check runs one period after start, then every 60 seconds.
		executor.scheduleAtFixedRate(ResourceWatcher::check, PERIOD_SECONDS, PERIOD_SECONDS, TimeUnit.SECONDS);
	}

	public synchronized void stop() {
		if (executor != null) {
			executor.shutdownNow();
			executor = null;
		}
	}

	private static void check() {
		Runtime rt = Runtime.getRuntime();
		// Heap taken now: e.g. total 512 MB with 112 MB free is 400 MB used.
		long used = rt.totalMemory() - rt.freeMemory();
		long max = rt.maxMemory();
		// Shifting by 20 turns bytes into whole MB, e.g. 3145728 >> 20 = 3.
		Logger.debug("Heap: {} MB used of {} MB", used >> 20, max >> 20);
		// E.g. with a 1024 MB maximum, more than 921.6 MB used logs the warning.
		if (used > max * WARN_RATIO) {
			Logger.warn("Heap nearly full: {} MB used of {} MB", used >> 20, max >> 20);
		}
	}
}
