package app.utils.connman;

/**
 * A step as it is told to the AI helper after a failure: the operation, its status and the first
 * line of its error.
 */
final class StepRecord {

	final String operation;
	/**
	 * Set after construction; null until the step has run.
	 */
	String status;
	String detail;

	StepRecord(String operation) {
		this.operation = operation;
	}
}
