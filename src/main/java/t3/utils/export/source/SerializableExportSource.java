package t3.utils.export.source;

import com.thoughtworks.xstream.XStream;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.pmw.tinylog.Logger;

import app.utils.Feature;
import app.utils.PermissionChecker;
import app.utils.connman.ConnectionRegistry;
import app.utils.connman.ConnectionSettings;

/**
 * Base for sources keyed by a connection id. equals and hashCode here use only connectionId and the exact
 * runtime class, so two subclasses with the same id are never equal.
 */
public abstract class SerializableExportSource implements ExportSourceItem {

    // Field name is looked up by reflection in registerConverters
    private UUID connectionId;

    public SerializableExportSource(UUID connectionId) {
        this.connectionId = connectionId;
    }

    @Override
    public UUID getConnectionId() {
        return connectionId;
    }

    /**
     * Looks the connection up on every call. The result is null when the registry has no entry for
     * connectionId. Callers here treat that as "unspecified" or as not read-only.
     */
    public ConnectionSettings getConnection() {
        return ConnectionRegistry.getInstance().getConnection(connectionId);
    }

    protected ConnectionSettings getConnectionSettings() {
        return getConnection();
    }

    public String getConnectionName() {
        ConnectionSettings connection = getConnection();
        return connection == null ? "unspecified" : connection.getName();
    }

    @Override
    public Map toMap() {
        Map map = new HashMap();
        // connectionId must be non-null. "connectionId" is the key fromMap reads back.
        map.put("connectionId", connectionId.toString());
        return map;
    }

    /**
     * The map must hold "connectionId" as a UUID string. A missing value throws
     * NullPointerException and a malformed one IllegalArgumentException. A null nodeType fails in
     * the switch.
     */
    public static SerializableExportSource fromMap(NodeType nodeType, Map map) {
        UUID connectionId = UUID.fromString((String) map.get("connectionId"));
        switch (nodeType) {
            case DATABASE:
                return DatabaseExportSource.fromMap(connectionId, map);
            case COLLECTIONS_NODE:
                return CollectionsNode.fromMap(connectionId, map);
            case COLLECTION:
                return CollectionRef.fromMap(connectionId, map);
            case FIND_QUERY:
                return FindQueryNode.fromMap(connectionId, map);
            case AGGREGATION_QUERY:
                return AggregationQueryNode.fromMap(connectionId, map);
            case GRID_FS_BUCKET:
                return GridFsBucketSource.fromMap(connectionId, map);
            case VIEWS_NODE:
                return ViewsNodeSource.fromMap(connectionId, map);
            case GRID_FS_NODE:
                return GridFsBucketsNodeSource.fromMap(connectionId, map);
            case SERVER:
                return ServerExportSource.fromMap(connectionId, map);
            case SYSTEM_COLLECTIONS_NODE:
                return SystemCollectionsExportSource.fromMap(connectionId, map);
        }
        // Reached for node types that have no case above.
        throw new IllegalStateException();
    }

    @Override
    public String getDatabaseName() {
        return null;
    }

    @Override
    public String getCollectionName() {
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SerializableExportSource that = (SerializableExportSource) o;
        return Objects.equals(connectionId, that.connectionId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(connectionId);
    }

    @Override
    public String toString() {
        return "SerializableExportSource{" +
                "connectionId=" + connectionId +
                '}';
    }

    @Override
    public boolean isLoaded() {
        return false;
    }

    @Override
    public boolean isRemote() {
        return false;
    }

    /**
     * Read-only only when the READ_ONLY_LOCK feature is present and the connection is tunnelled. A
     * connection missing from the registry counts as writable.
     */
    @Override
    public boolean isReadOnly() {
        ConnectionSettings connection = getConnection();
        if(connection == null) {
            return false;
        } else {
            return PermissionChecker.hasFeature(Feature.READ_ONLY_LOCK) && connection.isTunnelled();
        }
    }

    /**
     * Both "we" and "wh" are read into connectionId. The listed type names map onto these classes. The field
     * names come from getDeclaredField, so renaming connectionId or databaseName throws NoSuchFieldException. That
     * error is logged and every alias after the failing line is skipped.
     */
    public static void registerConverters(XStream xStream) {
        try {
            // Aliases for the serialized field and type names
            xStream.aliasField("we", SerializableExportSource.class, SerializableExportSource.class.getDeclaredField("connectionId").getName());
            xStream.aliasField("wh", SerializableExportSource.class, SerializableExportSource.class.getDeclaredField("connectionId").getName());
            xStream.aliasField("dR", DatabaseExportSource.class, DatabaseExportSource.class.getDeclaredField("databaseName").getName());
            xStream.aliasType("t3.utils.export.c.n", SerializableExportSource.class);
            xStream.aliasType("t3.utils.export.c.h", DatabaseExportSource.class);
            xStream.aliasType("t3.utils.export.c.v", ServerExportSource.class);
        } catch (NoSuchFieldException e) {
            Logger.error(e, "Field not found");
        }
    }
}
