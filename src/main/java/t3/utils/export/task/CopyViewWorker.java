/*
 * Sends one "create" command, named by viewName and built on the factory's base command, to the
 * given database, and reports the outcome once through the two-argument callback. A driver failure
 * or a response that is not ok becomes an Exception with a short message. On success the callback
 * gets a null exception and a message string. The started and finished flags let callers poll
 * progress through the Cancelable methods.
 */
package t3.utils.export.task;

import com.mongodb.MongoException;
import com.mongodb.MongoInterruptedException;
import com.mongodb.MongoSocketException;

import java.util.function.BiConsumer;

import org.bson.Document;
import org.pmw.tinylog.Logger;

import app.utils.DocumentUtils;
import app.utils.connman.MongoServerConnection;
import app.utils.connman.ServerCommandFactory;
import app.utils.docsview.Cancelable;
import t3.utils.response.ResponseChecker;

public class CopyViewWorker implements Runnable, Cancelable {

    /**
     * Becomes true when run starts and is never reset, so it stays true after the work ends.
     */
    private boolean started;
    /**
     * Set in the finally block, so it is already true when the callback runs, whatever the
     * outcome.
     */
    private boolean finished;
    private final BiConsumer onComplete;
    private final MongoServerConnection connection;
    private final ServerCommandFactory commandFactory;
    private final String databaseName;
    private final String viewName;

    public CopyViewWorker(MongoServerConnection connection,
                          ServerCommandFactory commandFactory,
                          String databaseName,
                          String viewName,
                          BiConsumer onComplete) {
        this.connection = connection;
        this.commandFactory = commandFactory;
        this.databaseName = databaseName;
        this.viewName = viewName;
        this.onComplete = onComplete;

        started = false;
        finished = false;
    }

    @Override
    public void run() {
        started = true;
        Exception ex = null;
        try {
            // The command document is the factory's base command plus a "create" entry holding the
            // view name.
            var createViewDoc = commandFactory.baseCommand()
                    .append("create", viewName);

            Document response = connection
                    .getDatabase(databaseName)
                    .runCommand(createViewDoc);

            // A response that arrives but is not ok is thrown here. The generic catch below then
            // logs it as unexpected and wraps it.
            if(!ResponseChecker.isOk(response)){
                throw new Exception(DocumentUtils.errorMessage(response));
            }
        }
        catch(MongoSocketException e){
            ex = new Exception("Connection error!", e);
        }
        catch(MongoInterruptedException e){
            // Only the message is kept here; the driver exception is not attached as the cause.
            ex = new Exception("Interrupted");
        }
        catch (MongoException e) {
            // The socket and interrupted exceptions are subclasses of MongoException, so their
            // catches must stay above this one, or Java rejects them as unreachable.
            ex = new Exception("Database error!", e);
        }
        catch (Exception e) {
            Logger.error(e, "Unexpected error");
            ex = new Exception("An error occurred while copying a view", e);
        }
        finally {
            Logger.debug("CopyViewWorker finished");
            finished = true;
        }

        // Success gives the pair (null, "1 view copied."); failure gives (exception, "").
        String successMessage = ex == null ? "1 view copied." : "";
        onComplete.accept(ex, successMessage);
    }

    @Override
    public boolean isRunning() {
        return started;
    }

    @Override
    public boolean isFinished() {
        return finished;
    }

}
