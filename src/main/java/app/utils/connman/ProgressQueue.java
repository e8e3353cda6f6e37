package app.utils.connman;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The step updates of an operation, queued by the thread doing the work and taken by the progress
 * dialog's worker, which shows them in order.
 */
final class ProgressQueue {

	/**
	 * Unbounded, so add never blocks and the working thread is never held up by the dialog.
	 */
	private final BlockingQueue<ProgressEntry> queue = new LinkedBlockingQueue<>();
	private volatile String currentStep = "";

	void startStep(String name) {
		// Only startStep changes this; after endStep it still names the step that ended. Volatile,
		// so another thread sees the latest start.
		currentStep = name;
		queue.add(new ProgressEntry(name, null, null, false, false));
	}

	void endStep(String name, boolean success, Throwable failure, boolean ignoreFailure) {
		queue.add(new ProgressEntry(name, success, failure, ignoreFailure, false));
	}

	String getCurrentStep() {
		return currentStep;
	}

	/** The operation is over: the last entry tells the worker to stop. */
	void finish() {
		queue.add(ProgressEntry.finishedEntry());
	}

	BlockingQueue<ProgressEntry> getQueue() {
		return queue;
	}
}
