/*
 * Selects which terminal callbacks fire CompositeListener's handlers; ALL matches every one.
 */
package t3.utils.export.task;

public enum OperationEvent {

	ON_COMPLETED, ON_ABORTED, ON_FAILED, ALL;
	
}
