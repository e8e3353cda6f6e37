/*
 * Exposes one in-memory array element, tied to a connection, database and collection, as an export
 * source that writes a single file. Both createSources and createDataSource wrap the array in one
 * ElementWrapper inside a DocumentListTask. The whole array therefore reaches the reader as one
 * row, and no connection or query is used. Labels count the array's elements, and the export path
 * nests an "array" entry under the sanitized connection, database and collection names when all
 * three are known.
 */
package t3.utils.export.source;

import com.google.common.base.Strings;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.math3.util.Pair;
import org.eclipse.jface.viewers.StyledString;

import t3.eldanex.gui.model2.QueryOptions;
import app.utils.FileNameSanitizer;
import app.utils.DocumentMessages;
import app.utils.Feature;
import app.utils.connman.MongoServerConnection;
import app.utils.connman.ConnectionSettings;
import t3.utils.data.scan.tasks.DocumentListTask;
import t3.utils.transfer.task.source.RowSource;
import t3.utils.document.DocumentElement;
import t3.utils.document.ElementWrapper;

public class ArraySource extends ExportSource
{
    /**
     * Set once by the constructor; fromMap supplies an empty element, so a restored source counts
     * zero elements.
     */
    private DocumentElement array;


    public ArraySource(DocumentElement array, UUID connectionId, String databaseName, String collectionName)
    {
        super(connectionId, databaseName, collectionName);
        this.array = array;
    }

    public DocumentElement getArray()
    {
        return array;
    }

    @Override
    public String getSummary()
    {
        return "[" + DocumentMessages.pluralize(array.getElements().size(), "element") + "]";
    }

    @Override
    public String getDisplayPath()
    {
        String label = "Array" + " - " + array.getElements().size() + " elements";
        String displayPath = super.getDisplayPath();
        // An empty parent path gives just the label, e.g. "Array - 3 elements"; otherwise the
        // label follows " > ".
        return (Strings.isNullOrEmpty(displayPath) ? "" : displayPath + " > ") + label;
    }

    @Override
    public StyledString getStyledPath()
    {
        String label = "Array" + " - " + array.getElements().size() + " elements";

        StyledString styledPath = super.getStyledPath();
        // A non-empty StyledString from the superclass is appended to in place; an empty one is
        // replaced by a fresh StyledString so no leading separator appears.
        return (Strings.isNullOrEmpty(styledPath.getString()) ? new StyledString("") : styledPath.append(" > ")).append(label);
    }


    @Override
    public String getTypeLabel()
    {
        return "Array";
    }

    @Override
    public String getDescription()
    {
        return null;
    }

    @Override
    public Path getExportPath(String nameReplacement)
    {
        ConnectionSettings conn = getConnection();
        String database = getDatabaseName();
        String collection = getCollectionName();

        // All three parts are needed; e.g. connection "Local", database "shop" and collection
        // "orders" give Local/shop/orders/array after sanitizing, while any null gives the bare
        // relative path "array".
        if (conn != null && database != null && collection != null)
        {
            // The collection and connection names go through sanitizeFileName and then
            // sanitizePath, while the database name only gets sanitizePath.
            String sanitizedCollectionName = sanitizeFileName(collection, nameReplacement);
            return Paths.get(
                    FileNameSanitizer.sanitizePath(sanitizeFileName(getConnection().getName(), nameReplacement), nameReplacement),
                    FileNameSanitizer.sanitizePath(getDatabaseName(), nameReplacement),
                    FileNameSanitizer.sanitizePath(sanitizedCollectionName, nameReplacement),
                    "array"
            );
        }
        else
        {
            return Paths.get("array");
        }
    }

    @Override
    public boolean producesSingleFile()
    {
        return true;
    }

    @Override
    public List createSources(ExportOptions options)
    {
        // The single pair with an empty relative path matches producesSingleFile returning true.
        return Collections.singletonList(new Pair("", new DocumentListTask(Collections.singletonList(new ElementWrapper(array)), getTypeLabel())));
    }

    @Override
    public RowSource createDataSource(final MongoServerConnection connection, QueryOptions queryOptions)
    {
        // Connection and query options are ignored; the rows come only from the array held in
        // memory.
        return new DocumentListTask(Collections.singletonList(new ElementWrapper(array)), getTypeLabel());
    }

    @Override
    public String getFileBaseName()
    {
        return "array";
    }

    @Override
    public boolean isQueryable()
    {
        return false;
    }

    @Override
    public boolean isExpandable()
    {
        return false;
    }

    @Override
    public String getCountLabel()
    {
        return "Array" + " - " + array.getElements().size() + " elements";
    }

    @Override
    public Map toMap()
    {
        Map map = super.toMap();

        // Only the type key is added here; fromMap reads back the connection, database and
        // collection keys and never the array.
        map.put("type", NodeType.ARRAY.name());

        return map;
    }

    public static ArraySource fromMap(Map map)
    {
        String connectionIdStr = (String) map.get("connectionId");
        String databaseName = (String) map.get("databaseName");
        String collectionName = (String) map.get("collectionName");

        DocumentElement array = new DocumentElement("");

        ArraySource source = new ArraySource(array,
                (connectionIdStr != null ? UUID.fromString(connectionIdStr) : null),
                databaseName, collectionName);

        // Marked stale because it is built around an empty element rather than the exported data.
        source.stale = true;

        return source;
    }

    @Override
    public NodeType getNodeType()
    {
        return NodeType.ARRAY;
    }

    @Override
    public Feature getAppFeature()
    {
        return Feature.EXPORT_SELECTED_DOCUMENTS;
    }
}
