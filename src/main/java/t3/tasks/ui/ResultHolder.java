/*
 * Abstract contract for something that gets and sets a task result and accepts a message.
 */
package t3.tasks.ui;

import t3.tasks.TaskResult;

abstract class ResultHolder {

    abstract TaskResult getResult();

    abstract void setResult(TaskResult result);

    abstract void setMessage(String message);
}
