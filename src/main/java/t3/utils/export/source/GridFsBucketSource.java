/*
 * Names one GridFS bucket in a database and exports it as its two backing collections,
 * "<bucket>.files" and "<bucket>.chunks". createSources yields one pair per collection, so
 * producesSingleFile is false and the export path ends with the sanitized bucket name. The
 * database and bucket names are kept in this class, written by toMap and read back by fromMap.
 * They also key the tree node through getUniqueId.
 */
package t3.utils.export.source;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.math3.util.Pair;
import org.eclipse.jface.viewers.StyledString;

import app.eldanex.gui.TreeNodeType;
import app.utils.FileNameSanitizer;
import app.utils.Feature;
import app.utils.connman.ConnectionDescriptor;
import t3.utils.transfer.task.source.CursorRowSource;
import t3.utils.query.builder.FindQuery;

public class GridFsBucketSource extends SerializableExportSource
{
    /**
     * Held here because the parent constructor only takes the connection id.
     */
    private String databaseName;
    private String bucketName;


    public GridFsBucketSource(UUID connectionId, String databaseName, String bucketName)
    {
        super(connectionId);
        this.databaseName = databaseName;
        this.bucketName = bucketName;
    }

    @Override
    public String getDisplayPath()
    {
        // Built from the connection's description, e.g. "Local > shop > fs"; getConnection() must
        // return settings here.
        return getConnection().getDescription() + " > " + databaseName + " > " + bucketName;
    }

    @Override
    public StyledString getStyledPath()
    {
        // Takes its database and bucket segments from getDatabaseLabel and getBucketLabel, unlike
        // getDisplayPath which uses the raw fields.
        return new StyledString(getConnection().getDescription()).append(" > ").append(getDatabaseLabel()).append(" > ").append(getBucketLabel());
    }

    @Override
    public String getSummary()
    {
        return getDisplayPath();
    }

    @Override
    public Path getExportPath(String nameReplacement)
    {
        // Connection and bucket names pass through sanitizeFileName and sanitizePath, the database
        // name only through sanitizePath, e.g. connection "Local", database "shop", bucket "fs"
        // give Local/shop/fs.
        String sanitizedConnectionName = sanitizeFileName(getConnectionName(), nameReplacement);
        String sanitizedBucketName = sanitizeFileName(bucketName, nameReplacement);
        return Paths.get(
                FileNameSanitizer.sanitizePath(sanitizedConnectionName, nameReplacement),
                FileNameSanitizer.sanitizePath(databaseName, nameReplacement),
                FileNameSanitizer.sanitizePath(sanitizedBucketName, nameReplacement));
    }

    @Override
    public String getTypeLabel()
    {
        return "GridFS Bucket";
    }

    @Override
    public String getDescription()
    {
        return "Both GridFS Bucket collections (" + bucketName + ".files and " + bucketName + ".chunks)";
    }

    @Override
    public boolean producesSingleFile()
    {
        // The files and chunks collections are written separately.
        return false;
    }

    /**
     * Returns one (relative path, CursorRowSource) pair per backing collection, files first and chunks
     * second. For example, bucket "fs" gives "fs.files" and "fs.chunks". Each find is unfiltered
     * and runs on the source database. The remapped database name is only passed as the second
     * argument of sanitizePath.
     */
    @Override
    public List createSources(ExportOptions options)
    {
        String remappedDb = options.getDatabaseName();

        List result = new ArrayList();
        {
            FindQuery filesQuery = FindQuery.create(databaseName, bucketName + ".files");
            FindQuery chunksQuery = FindQuery.create(databaseName, bucketName + ".chunks");

            for (FindQuery query : Arrays.asList(filesQuery, chunksQuery))
            {
                Pair pair = new Pair(Paths.get(FileNameSanitizer.sanitizePath(query.getCollection(), remappedDb)).toString(),
                        new CursorRowSource(options.getConnection().getConnection(), query, options.isFlagSet(), options.isLazy()));

                result.add(pair);
            }
        }

        return result;
    }

    @Override
    public Map toMap()
    {
        Map map = super.toMap();

        map.put("type", NodeType.GRID_FS_BUCKET.name());
        // These are the keys fromMap reads; the connection id is supplied to fromMap by its
        // caller.
        map.put("databaseName", databaseName);
        map.put("bucketName", bucketName);

        return map;
    }

    public static GridFsBucketSource fromMap(UUID connectionId, Map map)
    {
        String databaseName = (String) map.get("databaseName");
        String bucketName = (String) map.get("bucketName");

        return new GridFsBucketSource(connectionId, databaseName, bucketName);
    }

    @Override
    public String getConnectionName2()
    {
        return getConnection().getDescription();
    }

    @Override
    public String getDatabaseName2()
    {
        return databaseName;
    }

    @Override
    public String getBucketName()
    {
        return bucketName;
    }

    @Override
    public String getTreeLabel()
    {
        return buildTreeLabel(getConnection());
    }


    @Override
    public String getUniqueId()
    {
        // Keyed by connection, database, bucket and the BUCKET tree type, so two buckets of the
        // same name in different databases get different ids.
        return ConnectionDescriptor.buildKey(getConnection(), getDatabaseName2(), getBucketName(), TreeNodeType.BUCKET);
    }

    @Override
    public String getCountLabel()
    {
        // No count is shown for a bucket.
        return null;
    }

    @Override
    public NodeType getNodeType()
    {
        return NodeType.GRID_FS_BUCKET;
    }

    @Override
    public Feature getAppFeature()
    {
        return Feature.EXPORT_CONNECTION_TREE_ITEM;
    }
}
