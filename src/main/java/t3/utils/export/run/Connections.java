package t3.utils.export.run;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import app.utils.connman.MongoServerConnection;
import app.utils.connman.MongoConnectionManager;
import app.utils.connman.ConnectionMode;
import app.utils.connman.ConnectionSettings;
import app.utils.connman.ProgressMonitor;

/**
 * The open MongoDB connection of a saved connection, connecting first when it is not open (tasks
 * that run in the background or on a schedule).
 */
public final class Connections {

    private Connections() {
    }

    public static MongoServerConnection open(UUID id) throws Exception {
        MongoConnectionManager manager = MongoConnectionManager.getInstance();
        MongoServerConnection open = manager.getConnection(id);
        // An open connection is reused, so repeated calls share one connection.
        if (open != null && open.isConnected()) {
            return open;
        }
        ConnectionSettings settings = manager.findConnection(id);
        if (settings == null) {
            // Fails at once when the saved connection was deleted after the task was saved.
            throw new IllegalStateException("The connection used by this task no longer exists.");
        }
        // Waits at most 60 seconds. After that get throws TimeoutException, and a failed connect
        // throws ExecutionException.
        return (MongoServerConnection) manager.connect(settings, ConnectionMode.CONNECT, ProgressMonitor.NONE).get(60, TimeUnit.SECONDS);
    }
}
