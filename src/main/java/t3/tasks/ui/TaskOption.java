/*
 * Flags a task type carries; TaskType reads them for its read-only and _id projection answers.
 */
package t3.tasks.ui;

enum TaskOption {
	IGNORES_ID_PROJECTED_OUT,
	EXPORTS_DATA,
	IMPORTS_DATA,
	DEFAULT
}
