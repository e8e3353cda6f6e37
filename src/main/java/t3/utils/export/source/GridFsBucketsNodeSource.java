/*
 * Stands for the GridFS-buckets node under one database and exports the bucket collections it
 * finds there. listCollections keeps only non-view, non-system collections whose names yield a
 * bucket name. The labels show the connection and database with a "GridFS Buckets" suffix.
 */
package t3.utils.export.source;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.eclipse.jface.viewers.StyledString;

import app.utils.connman.MongoServerConnection;
import app.utils.connman.ConnectionSettings;
import app.utils.connman.mongodb.CollectionType;
import app.utils.connman.mongodb.MongoClientBuilder;

public class GridFsBucketsNodeSource extends DatabaseExportSource
{
    public GridFsBucketsNodeSource(UUID connectionId, String databaseName)
    {
        super(connectionId, databaseName);
    }

    private String getConnectionLabel()
    {
        // Shown when no connection settings are found for the id, e.g. "Not Connected > shop >
        // GridFS Buckets".
        String connectionName = "Not Connected";
        ConnectionSettings conn = getConnection();

        if (conn != null)
        {
            connectionName = conn.toString();
        }

        return connectionName;
    }

    @Override
    public String getSummary()
    {
        return getConnectionLabel() + " > " + getDatabaseName();
    }

    @Override
    public String getDisplayPath()
    {
        return getSummary() + " > GridFS Buckets";
    }

    @Override
    public StyledString getStyledPath()
    {
        return new StyledString(getConnectionLabel()).append(" > ").append(getDatabaseLabel()).append(" > GridFS Buckets");
    }

    @Override
    public String getTypeLabel()
    {
        return "GridFS Buckets";
    }

    @Override
    public String getDescription()
    {
        return "All GridFS buckets from the specified database";
    }

    @Override
    public boolean producesSingleFile()
    {
        // More than one collection can match, so the export is not a single file.
        return false;
    }

    @Override
    protected List listCollections(MongoServerConnection connection)
    {
        // A collection is kept only if all three tests pass: it is not a view, not a system
        // collection of this database, and extractBucketName returns a name for it.
        return MongoClientBuilder.getInstance()
                .listCollectionInfos(connection, getDatabaseName()).stream()
                .filter(c -> c.type != CollectionType.VIEW && !MongoServerConnection.isSystemCollection(getDatabaseName(), c.name) && (MongoServerConnection.extractBucketName(c.name) != null))
                .collect(Collectors.toList());
    }

    @Override
    public Map toMap()
    {
        Map map = super.toMap();

        map.put("type", NodeType.GRID_FS_NODE.name());

        return map;
    }

    public static GridFsBucketsNodeSource fromMap(UUID connectionId, Map map)
    {
        String databaseName = (String) map.get("databaseName");

        // Only the database name is read from the map; the connection id comes from the caller.
        return new GridFsBucketsNodeSource(connectionId, databaseName);
    }


    @Override
    public String getCountLabel()
    {
        return "GridFS Buckets";
    }

    @Override
    public NodeType getNodeType()
    {
        return NodeType.GRID_FS_NODE;
    }
}
