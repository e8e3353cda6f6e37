/*
 * Selects the wording of TaskRef's confirmations: immediate run or scheduling.
 */
package t3.tasks.ui;

public enum JobKind {
	JOB_EXECUTION,
	JOB_SCHEDULING
}
