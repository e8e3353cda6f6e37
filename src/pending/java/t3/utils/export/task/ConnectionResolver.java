/*
 * Turns an export unit's source into a ConnectionWrapper. It looks up stored connection settings
 * by id, authenticates them, and reuses wrappers from a caller-supplied cache keyed by connection
 * id. The cache map is shared with the caller and filled here as new wrappers are created.
 */
package t3.utils.export.task;

import java.util.Map;
import java.util.UUID;

import org.eclipse.swt.widgets.Shell;

import app.utils.connman.MongoConnectionManager;
import app.utils.connman.ConnectionSettings;
import app.utils.connman.ConnectionStore;
import t3.utils.connman.wrapper.ConnectionWrapper;
import t3.utils.connman.wrapper.ConnectionWrapperFactory;
import t3.utils.export.source.ExportSourceItem;
import t3.utils.export.source.SerializableExportSource;
import t3.utils.export.unit.ExportUnit;

class ConnectionResolver {

    private final ConnectionStore connections;
    private final Map cache;
    private final ServiceFactory provider;

    ConnectionResolver(ConnectionStore connections, Map cache, ServiceFactory provider) {
        this.connections = connections;
        this.cache = cache;
        this.provider = provider;
    }

    ConnectionWrapper resolveConnection(ExportUnit unit, Shell parent, boolean singleConnection) throws Exception {
        ExportSourceItem exportSource = unit.getSource();
        // Any source that is not a SerializableExportSource yields null, so callers must handle a
        // null wrapper.
        if (!(exportSource instanceof SerializableExportSource)) {
            return null;
        }
        UUID id = ((SerializableExportSource) exportSource).getConnectionId();
        // Authentication runs even on a cache hit, so a deleted or rejected connection throws
        // before any cached wrapper is returned.
        ConnectionSettings verifiedConnection = authenticate(id, parent, singleConnection);
        if (cache.containsKey(id)) {
            return (ConnectionWrapper) cache.get(id);
        }
        ConnectionWrapper newConn = ConnectionWrapperFactory.create(verifiedConnection, provider.getConnectionProvider());
        cache.put(id, newConn);
        return newConn;
    }

    private ConnectionSettings authenticate(UUID id, Shell parent, boolean singleConnection) throws Exception {
        ConnectionSettings settings = this.connections.findById(id);
        if (settings == null) {
            throw new Exception("connection no longer exists");
        }
        // A null result from the connection manager is treated as failed authentication.
        ConnectionSettings verifiedConnection = MongoConnectionManager.getInstance().authenticate(settings, parent, singleConnection);
        if (verifiedConnection == null) {
            throw new Exception("Authentication failed");
        }
        return verifiedConnection;
    }
    
}
