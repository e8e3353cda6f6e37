package t3.utils.export.task;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import t3.tools.ToolOptions;
import t3.utils.jobs.CompositeJob;

/**
 * A tool run of an export whose log lines report on its work items (the jobs of what it dumps, by
 * key). The runner starts the tool through the options, has its log read ({@link #readLog(InputStream)})
 * and calls {@link #finish()} when the log ends.
 */
public abstract class ExportTask {

	protected final ToolOptions options;
	protected final CompositeJob job;
	protected final Map<String, CompositeJob> workItems;
	/** The work items not reported done yet. */
	protected final AtomicInteger pendingCount = new AtomicInteger();
	private final AtomicLong documents = new AtomicLong();
	/**
	 * This is volatile because failed and finish may run on different threads.
	 */
	private volatile String failure;
	private Runnable onFinished;

	/**
	 * The map is kept, not copied; its keys are the ExportNames keys.
	 */
	protected ExportTask(ToolOptions options, CompositeJob job, Map workItems) {
		this.options = options;
		this.job = job;
		this.workItems = workItems;
	}

	protected abstract void onLine(String line);

	/** Feeds the tool's log to {@link #onLine(String)}, line by line, until it ends. */
	public void readLog(InputStream log) throws IOException {
		// The log is read as UTF-8 whatever the platform default is. Closing the reader also
		// closes the stream.
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(log, StandardCharsets.UTF_8))) {
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				onLine(line);
			}
		}
	}

	public ToolOptions getOptions() {
		return options;
	}

	public CompositeJob getJob() {
		return job;
	}

	/** Run once the export has ended, however it ended. */
	public void setOnFinished(Runnable onFinished) {
		this.onFinished = onFinished;
	}

	void addDocuments(long count) {
		documents.addAndGet(count);
	}

	/** The documents the log reported written. */
	public long getDocumentCount() {
		return documents.get();
	}

	/** The run failed; the first error is the one reported. */
	public void failed(String message) {
		// Later errors are dropped, and a null message gets a generic text.
		if (failure == null) {
			failure = message == null ? "The tool failed" : message;
		}
	}

	/**
	 * The log has ended: after a failure the export's job fails, with the work items left; else the
	 * items the log did not report on end as done (e.g. a database without collections). A stopped
	 * export is left as it was stopped.
	 */
	public void finish() {
		// An aborted job leaves the job and its items alone, but onFinished still runs.
		if (!job.isAborted()) {
			if (failure != null) {
				Exception error = new Exception(failure);
				job.fail(error);
				workItems.values().forEach(item -> item.fail(error));
			} else {
				// complete is called on every item, including items the log already reported done.
				workItems.values().forEach(CompositeJob::complete);
				job.complete();
			}
		}
		// This runs in every case, after the job's end state is set.
		if (onFinished != null) {
			onFinished.run();
		}
	}
}
