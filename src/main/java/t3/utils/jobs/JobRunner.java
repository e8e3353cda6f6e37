package t3.utils.jobs;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import app.utils.docsview.JobTask;

/**
 * Keeps the background jobs that views started and shows them in the job list while they run.
 */
public class JobRunner {

	private final List<ProgressJob> jobs = new CopyOnWriteArrayList<>();
	private final List<Object> owners = new CopyOnWriteArrayList<>();

	public Builder newJob() {
		return new Builder();
	}

	/** The jobs that run now. */
	public List<ProgressJob> getJobs() {
		return new ArrayList<>(jobs);
	}

	public void register(Object owner) {
		owners.add(owner);
	}

	/** Forgets an owner (a closed view); its jobs run on. */
	public void unregister(Object owner) {
		owners.remove(owner);
	}

	void remove(ProgressJob job) {
		jobs.remove(job);
	}

	/** Describes a job before it starts. */
	public final class Builder {
		private JobTask task;
		private Function<String, Void> onCancel;
		private String title = "";
		private ProgressPlacement placement = ProgressPlacement.ADD_PROGRESS_AT_END;
		private List<String> details = new ArrayList<>();

		public Builder task(JobTask task) {
			this.task = task;
			return this;
		}

		public Builder onCancel(Function<String, Void> onCancel) {
			this.onCancel = onCancel;
			return this;
		}

		public Builder title(String title) {
			this.title = title;
			return this;
		}

		public Builder placement(ProgressPlacement placement) {
			this.placement = placement;
			return this;
		}

		public Builder details(List<String> details) {
			this.details = details;
			return this;
		}

		public ProgressJob start() {
			ProgressJob job = new ProgressJob(JobRunner.this, task, onCancel, title, placement, details);
			if (placement == ProgressPlacement.ADD_PROGRESS_AT_START) {
				jobs.add(0, job);
			} else {
				jobs.add(job);
			}
			return job;
		}
	}
}
