package t3.utils.lifecycle;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.pmw.tinylog.Logger;

/**
 * Runs the update check in the background: the first time shortly after startup, then once a
 * day, until {@link #stop()}.
 */
public final class UpdateScheduler {

	public static final UpdateScheduler instance = new UpdateScheduler();

	static final long FIRST_DELAY_SECONDS = 60;
	static final long PERIOD_SECONDS = TimeUnit.DAYS.toSeconds(1);

	private ScheduledExecutorService executor;
	private volatile Runnable task;

	private UpdateScheduler() {
	}

	/** Starts the schedule; the task set by {@link #setTask(Runnable)} runs on each turn. */
	public synchronized void start() {
		// A second start() does nothing; after stop(), start() makes a new executor.
		if (executor != null) return;
		executor = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "UpdateScheduler");
			// A daemon thread, so the schedule never keeps the application from exiting.
			t.setDaemon(true);
			return t;
		});
		// Fixed rate: turns are a day apart from their scheduled starts, not from when the
		// previous check ended.
		executor.scheduleAtFixedRate(this::runTask, FIRST_DELAY_SECONDS, PERIOD_SECONDS, TimeUnit.SECONDS);
	}

	public void setTask(Runnable task) {
		this.task = task;
	}

	public synchronized void stop() {
		if (executor != null) {
			// Interrupts a check that is running and cancels all later turns.
			executor.shutdownNow();
			executor = null;
		}
	}

	private void runTask() {
		Runnable current = task;
		// Read once per turn; with no task set, the turn is skipped.
		if (current == null) return;
		try {
			current.run();
		} catch (RuntimeException e) {
			Logger.error(e, "Scheduled update check failed");
		}
	}
}
