package t3.utils.mongo.tasks;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.eclipse.swt.widgets.Display;

/**
 * Runs a database task in the background and reports its outcome on the user interface thread of
 * the caller (on the background thread when the caller has none).
 */
public final class AsyncRunner {

	/** The outcome of a task. */
	public interface Callback<T> {
		void onSuccess(T result);

		void onFailure(Throwable error);
	}

	private static final Executor DEFAULT = Executors.newCachedThreadPool(runnable -> {
		Thread thread = new Thread(runnable, "Database task");
		thread.setDaemon(true);
		return thread;
	});

	private AsyncRunner() {
	}

	/** Runs the task on the executor (a shared background pool when null) and reports to the callback. */
	public static <T> void run(Callable<T> task, Executor executor, Callback<T> callback) {
		// Taken on the calling thread; it is null when that thread has no display.
		Display display = Display.getCurrent();
		(executor == null ? DEFAULT : executor).execute(() -> {
			Runnable report;
			try {
				T result = task.call();
				report = () -> callback.onSuccess(result);
			} catch (Throwable e) {
				report = () -> callback.onFailure(e);
			}
			if (display == null) {
				report.run();
			} else if (!display.isDisposed()) {
				display.asyncExec(report);
			}
		});
	}
}
