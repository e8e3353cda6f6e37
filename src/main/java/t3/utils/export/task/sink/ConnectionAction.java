package t3.utils.export.task.sink;

import app.utils.connman.MongoServerConnection;

/**
 * Work done with an open server connection; any exception it throws is left to the caller.
 */
interface ConnectionAction {

    void run(MongoServerConnection connection) throws Exception;

}
