package t3.utils.export.run;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import app.utils.connman.Connection2;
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

    public static Connection2 open(UUID id) throws Exception {
        MongoConnectionManager manager = MongoConnectionManager.getInstance();
        Connection2 open = manager.getConnection(id);
        if (open != null && open.isConnected()) {
            return open;
        }
        ConnectionSettings settings = manager.findConnection(id);
        if (settings == null) {
            throw new IllegalStateException("The connection used by this task no longer exists.");
        }
        return (Connection2) manager.connect(settings, ConnectionMode.CONNECT, ProgressMonitor.NONE).get(60, TimeUnit.SECONDS);
    }
}
