package t3.utils.jobs.queue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import t3.utils.jobs.ProgressJob;

/**
 * The operation log of the task bar: the background jobs handed to it, running or done, in the
 * order they came. A job's work runs on its own; the log only keeps the job for the task bar.
 */
public class JobQueue {

	private final List<ProgressJob> jobs = new CopyOnWriteArrayList<>();

	/** Adds a job whose work was started elsewhere. */
	public void addJob(ProgressJob job) {
		// Null and a job already in the log are ignored, so a job handed over twice is listed
		// once.
		if (job != null && !jobs.contains(job)) {
			jobs.add(job);
		}
	}

	/** Adds a job that is about to run. */
	public void submit(ProgressJob job) {
		addJob(job);
	}

	public List<ProgressJob> getJobs() {
		return new ArrayList<>(jobs);
	}

}
