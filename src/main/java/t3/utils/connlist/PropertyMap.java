/*
 * Holds a connection-list node's properties as a persisted map of type "ConnectionNode" at version
 * 4. It builds the node's tree view and turns the stored connection into a live server connection.
 * getConnection looks up the saved connection ID. For data loaded at version 4 or later, it can
 * instead build the connection from a parent connection placed on a stored host and port. The
 * connect call is passed to ApplicationRunner.runOffloadedDefault, and its result is read back
 * through a one-element array.
 */
package t3.utils.connlist;

import java.util.Map;
import java.util.UUID;

import app.eldanex.gui.AppWindow;
import t3.eldanex.mongodb.app.MongoApp;
import t3.eldanex.mongodb.app.ApplicationRunner;
import app.utils.connman.MongoServerConnection;
import app.utils.connman.ConnectionSettings;
import t3.utils.connman.model.ServerEntry;
import t3.utils.connman.model.ServerEntry;
import t3.utils.state.CompositeBase;
import t3.utils.state.CompositeKind;
import t3.utils.state.Restorable;

public class PropertyMap extends CompositeBase {
    public PropertyMap() {}

    public PropertyMap(Map delegateMap) {
        super(delegateMap);
    }

    @Override
    public int getVersion() {
        return 4;
    }

    @Override
    public String getType() {
        return "ConnectionNode";
    }

    public ConnectionTreeNode createView(CompositeKind compositeKind) {
        return new ConnectionTreeNode(this, compositeKind);
    }

    public MongoServerConnection getConnection() {
        UUID connectionId = UUID.fromString((String) getProperty("connectionId"));
        MongoApp mongoApp = AppWindow.getInstance().getMongoApp();
        ConnectionSettings connection = mongoApp.getConnectionManager().findConnection(connectionId);
        ServerEntry proxy = null;
        // Only maps loaded at version 4 or later are read for parentConnectionID, host and port;
        // older data goes straight to the null check.
        if (getLoadedVersion() >= 4) {
            String parentId = (String) getProperty("parentConnectionID");
            // An empty parent ID means there is no parent, so a connection that can't be found
            // falls through to the exception below.
            if (connection == null && !parentId.isEmpty()) {
                UUID parentConnectionId = UUID.fromString((String) getProperty("parentConnectionID"));
                String host = (String) getProperty("host");
                int port = (int) getProperty("port");

                connection = mongoApp.getConnectionManager().findConnection(parentConnectionId);
                // The parent's settings are cloned onto the stored host and port and then given
                // this node's own ID and the parent's ID. The same host and port are passed to
                // connect as the proxy entry.
                connection = connection.cloneWithServer(new ServerEntry(host, port));
                proxy = new ServerEntry(host, port);
                connection.setConnectionId(connectionId);
                connection.setParentConnectionId(parentConnectionId);
            }
        }

        if (connection == null) {
            throw new RuntimeException("Connection not available.");
        } else {
            // A lambda can't assign a local variable, so the result goes through a one-element
            // array, and the captured copies below are effectively final.
            MongoServerConnection[] result = new MongoServerConnection[1];
            ConnectionSettings finalConnection = connection;
            ServerEntry finalProxy = proxy;
            ApplicationRunner.runOffloadedDefault(() ->
                result[0] = mongoApp.connect(finalConnection, finalProxy));

            // A null result disconnects this connection ID and then fails with the same message as
            // a missing connection.
            if (result[0] == null) {
                mongoApp.disconnect(connectionId);
                throw new RuntimeException("Connection not available.");
            } else {
                return result[0];
            }
        }
    }

    @Override
    public Restorable createRestorable(CompositeKind compositeKind) {
        return createView(compositeKind);
    }

}
