package t3.utils.jobs;

import java.util.List;
import java.util.function.Function;

import app.utils.docsview.RequestHandle;
import app.utils.docsview.JobTask;
import t3.utils.tasks.OperationStatus;

/**
 * A running background job as the job list shows it: title, details and progress. Progress goes on
 * to the task that follows the job; cancelling stops the job's request and tells the task.
 */
public class ProgressJob implements JobTask {

	private final JobRunner runner;
	private final JobTask task;
	private final Function<String, Void> onCancel;
	private final String title;
	private final ProgressPlacement placement;
	private final List<String> details;
	private volatile RequestHandle request;
	private volatile long current;
	private volatile long total;
	private volatile boolean running = true;

	ProgressJob(JobRunner runner, JobTask task, Function<String, Void> onCancel, String title,
			ProgressPlacement placement, List<String> details) {
		this.runner = runner;
		this.task = task;
		this.onCancel = onCancel;
		this.title = title;
		this.placement = placement;
		this.details = details;
	}

	@Override
	public void setRequest(RequestHandle request) {
		this.request = request;
		if (task != null) {
			task.setRequest(request);
		}
	}

	@Override
	public void onProgress(long current, long total) {
		this.current = current;
		this.total = total;
		if (task != null) {
			task.onProgress(current, total);
		}
	}

	@Override
	public boolean isRunning() {
		return running;
	}

	/** Stops the job; the cancel function is told what happened. */
	public void cancel() {
		RequestHandle r = request;
		if (r != null) {
			r.cancel();
		}
		finish();
		if (onCancel != null) {
			onCancel.apply(title + " cancelled.");
		}
	}

	public void finish() {
		running = false;
		runner.remove(this);
	}

	public OperationStatus getStatus() {
		if (running) {
			return OperationStatus.RUNNING;
		}
		return request != null && request.isCancelled() ? OperationStatus.CANCELLED : OperationStatus.FINISHED;
	}

	/** Every job of the job list is shown to the user. */
	public boolean isUserVisible() {
		return true;
	}

	/** A job can be stopped when there is a request or a cancel function to tell. */
	public boolean isAbortable() {
		return request != null || onCancel != null;
	}

	public String getTitle() {
		return title;
	}

	public List<String> getDetails() {
		return details;
	}

	public ProgressPlacement getPlacement() {
		return placement;
	}

	public long getCurrent() {
		return current;
	}

	public long getTotal() {
		return total;
	}
}
