package t3.utils.tasks.base;

/**
 * The background half of an operation: {@link #execute()} does the work off the UI thread. Running
 * the command first calls {@link #checkWritable()}, then execute, and keeps the failure (if any),
 * the number of documents it affected, a result value and how long it took, so that the
 * {@link AbstractTask} that completes the operation on the UI thread can read them.
 */
public abstract class AbstractCommand implements Runnable {

	/** Documents the command changed or read; set by subclasses. */
	protected long affectedCount;
	private Object result;
	private Throwable error;
	private long durationMs;
	private volatile boolean done;

	/** The work; a thrown exception becomes the command's error. */
	public abstract void execute() throws Exception;

	/**
	 * Called before execute; throws to refuse the command (for example on a read-only view). By
	 * default every command may run.
	 */
	protected void checkWritable() throws Exception {
	}

	@Override
	public void run() {
		// nanoTime measures elapsed time and is unaffected by changes to the wall clock.
		long start = System.nanoTime();
		try {
			// A refusal skips execute and becomes the error.
			checkWritable();
			execute();
		} catch (Throwable t) {
			this.error = t;
		} finally {
			// Rounded down to whole milliseconds: 1,999,999 ns gives 1. Measured for failed runs
			// too.
			this.durationMs = (System.nanoTime() - start) / 1_000_000L;
			// done is volatile and written last, so a thread that reads it as true also sees the
			// error, result, count and duration.
			this.done = true;
		}
	}

	public boolean hasFailed() {
		return error != null;
	}

	public Throwable getError() {
		return error;
	}

	public void setError(Throwable error) {
		this.error = error;
	}

	public long getAffectedCount() {
		return affectedCount;
	}

	public Object getResult() {
		return result;
	}

	public void setResult(Object result) {
		this.result = result;
	}

	public long getDurationMs() {
		return durationMs;
	}

	public boolean isDone() {
		return done;
	}
}
