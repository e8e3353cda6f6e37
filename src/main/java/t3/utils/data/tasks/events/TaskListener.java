package t3.utils.data.tasks.events;

import t3.tasks.TaskResult;

/**
 * Told once how a background task ended.
 */
public interface TaskListener {

	void onSuccess(TaskResult result);

	void onCancel(TaskResult result);

	/**
	 * Gets the throwable that ended the task along with its result.
	 */
	void onError(TaskResult result, Throwable exception);
}
