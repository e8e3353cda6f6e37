package t3.utils.jobs;

/**
 * Where the progress of a job is shown among the running jobs.
 */
public enum ProgressPlacement {
	ADD_PROGRESS_AT_START,
	ADD_PROGRESS_AT_END
}
