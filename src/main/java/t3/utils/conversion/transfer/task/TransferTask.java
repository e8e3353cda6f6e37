/*
 * Runs a transfer on one thread while other threads read its volatile state: the progress count,
 * the finished flag, the cancel flag and the error. run opens the sink, copies documents until the
 * source is exhausted or a cancel is seen, then closes the sink. Any throwable is kept as the
 * error, and finished is set in every case.
 */
package t3.utils.conversion.transfer.task;

import app.utils.docsview.Cancelable;
import t3.utils.conversion.transfer.DocumentSink;
import t3.utils.conversion.transfer.DocumentSource;

/**
 * Moves the documents of a source into a sink, counting them; it can be cancelled between two
 * documents.
 */
public class TransferTask implements Runnable, Cancelable {

	private final String title;
	private final DocumentSource source;
	private final DocumentSink sink;
	private volatile boolean running;
	private volatile boolean finished;
	private volatile boolean cancelled;
	private volatile long count;
	private volatile Throwable error;

	public TransferTask(String title, DocumentSource source, DocumentSink sink) {
		this.title = title;
		this.source = source;
		this.sink = sink;
	}

	@Override
	public void run() {
		running = true;
		try {
			sink.open();
			while (!cancelled && source.hasNext()) {
				sink.write(source.next());
				count++;
			}
			sink.close();
		} catch (Throwable t) {
			// Caught rather than thrown so runners read it with getError; close is skipped when
			// writing failed.
			error = t;
		} finally {
			finished = true;
		}
	}

	public String getTitle() {
		return title;
	}

	public Throwable getError() {
		return error;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	/** What the transfer did, for the user. */
	public String getSummary() {
		String summary = sink.summary();
		return summary != null ? summary : count + " document(s) transferred.";
	}

	@Override
	public boolean isRunning() {
		return running;
	}

	@Override
	public boolean isFinished() {
		return finished;
	}

	@Override
	public void cancel() {
		cancelled = true;
	}

	@Override
	public long getProgress() {
		return count;
	}

	@Override
	public long getTotal() {
		// A source of unknown size reports -1, which shows as a total of 0.
		return Math.max(0, source.size());
	}
}
