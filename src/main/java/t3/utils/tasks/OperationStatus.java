package t3.utils.tasks;

/** Where a background operation of the task bar stands. */
public enum OperationStatus {
	/**
	 * RUNNING while the operation works; FINISHED and CANCELLED tell a completed operation from a
	 * stopped one.
	 */
	RUNNING,
	FINISHED,
	CANCELLED
}
