package t3.utils.export.task.sink;

import app.utils.connman.Connection2;

/**
 * Unlike Runnable, this action may throw checked exceptions, which runWithConnection passes to
 * onError.
 */
interface ConnectionAction {

    void run(Connection2 connection) throws Exception;

}
