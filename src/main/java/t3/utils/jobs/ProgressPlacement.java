package t3.utils.jobs;

/**
 * How a job shows its progress in the job list: where its progress goes among the running jobs,
 * whether the title or the description carries it, and whether a parent counts its finished
 * children.
 */
public enum ProgressPlacement {
	/**
	 * Only the first two constants decide a job's place; the builder keeps every flag it is given.
	 */
	ADD_PROGRESS_AT_START,
	ADD_PROGRESS_AT_END,
	PROGRESS_IN_TITLE,
	PROGRESS_AS_NUM_OF_FINISHED_CHILDREN,
	INDETERMINATE_PROGRESS,
	NO_DONE_MESSAGE_IN_DESCRIPTION,
	NO_PROGRESS_MESSAGE_IN_DESCRIPTION
}
