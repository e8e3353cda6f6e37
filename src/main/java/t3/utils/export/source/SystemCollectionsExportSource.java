/*
 * Narrows a database export to its system collections. It reuses the parent's task building and
 * overrides only the collection listing, the labels and the serialized type. A collection passes
 * the filter when it is not a view, is a system collection of this database, and belongs to no
 * GridFS bucket.
 */
package t3.utils.export.source;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.eclipse.jface.viewers.StyledString;

import app.utils.connman.MongoServerConnection;
import app.utils.connman.mongodb.CollectionInfo;
import app.utils.connman.mongodb.CollectionType;
import app.utils.connman.mongodb.MongoClientBuilder;

public class SystemCollectionsExportSource extends DatabaseExportSource {

    public SystemCollectionsExportSource(UUID connectionId, String databaseName) {
        super(connectionId, databaseName);
    }

    @Override
    public String getLabel() {
        return getSummary() + " > System Collections";
    }

    @Override
    public StyledString getStyledLabel() {
        // Gives text such as 'Local > shop > System Collections', matching getLabel.
        return super.getStyledLabel().append(" > System Collections");
    }

    @Override
    public String getTypeName() {
        return "System Collections";
    }

    @Override
    public String getDescription() {
        return "All System collections from the specified database";
    }

    @Override
    public boolean isSingleSource() {
        return false;
    }

    @Override
    protected List listCollections(MongoServerConnection connection) {
        List<CollectionInfo> collections = MongoClientBuilder.getInstance().listCollections(connection, getDatabaseName());
        // Each listed collection must meet all three conditions, so views and GridFS bucket
        // collections are dropped even when named like system collections.
        return (List) collections.stream()
                .filter(cInfo -> cInfo.type != CollectionType.VIEW &&
                MongoServerConnection.isSystemCollection(getDatabaseName(),
                        cInfo.name) && MongoServerConnection.getGridFsBucketName(cInfo.name) == null)
                .collect(Collectors.toList());
    }

    @Override
    public Map toMap() {
        Map map = super.toMap();

        // Overwrites the DATABASE type the parent just wrote, so it must come after super.toMap.
        map.put("type", NodeType.SYSTEM_COLLECTIONS_NODE.name());

        return map;
    }

    public static SystemCollectionsExportSource fromMap(UUID connectionId, Map map) {
        return new SystemCollectionsExportSource(connectionId,
                (String) map.get("databaseName"));
    }

    @Override
    public String getContextTypeName() {
        return "System Collections";
    }
    
    @Override
    public NodeType getType() {
        return NodeType.SYSTEM_COLLECTIONS_NODE;
    }
}
