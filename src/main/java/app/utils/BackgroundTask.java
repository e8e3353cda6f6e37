package app.utils;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.pmw.tinylog.Logger;

/**
 * A named daemon thread for work off the UI thread. The work is either the runnable given to the
 * constructor or, in subclasses, {@link #runTask()}. A failure is logged and ends the thread.
 */
public class BackgroundTask extends Thread {

	private final Runnable task;

	/**
	 * For subclasses that override runTask: no runnable, and the thread keeps its default name.
	 */
	protected BackgroundTask() {
		this(null, null);
	}

	public BackgroundTask(Runnable task) {
		this(task, null);
	}

	public BackgroundTask(Runnable task, String name) {
		this.task = task;
		if (name != null) setName(name);
		// A daemon thread never keeps the JVM from exiting, even while its work is still running.
		setDaemon(true);
	}

	/**
	 * run is final so subclasses put their work in runTask and keep this logging; catching
	 * Throwable stops any failure from reaching the default handler.
	 */
	@Override
	public final void run() {
		try {
			runTask();
		} catch (Throwable t) {
			Logger.error(t, "Background task {} failed", getName());
		}
	}

	/** The work of this thread; runs the constructor's runnable unless overridden. */
	public void runTask() {
		if (task != null) task.run();
	}

	/**
	 * A factory of daemon background threads named {@code name-1}, {@code name-2}, ...
	 */
	public static ThreadFactory threadFactory(String name) {
		// Each factory has its own counter, so every factory numbers its threads from 1.
		AtomicInteger count = new AtomicInteger();
		return r -> new BackgroundTask(r, name + "-" + count.incrementAndGet());
	}

	public static ThreadFactory newThreadFactory(String name) {
		return threadFactory(name);
	}
}
