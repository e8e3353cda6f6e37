/*
 * Exports every collection of every database on one stored connection. listAllCollections flattens
 * the server into pairs of database name and collection info. createExportTasks turns each pair
 * into a 'database/collection' entry with a CursorRowSource running a find over it, then releases
 * the connection handle. getDatabaseSources builds the same row sources on a connection it opens
 * itself through the application window. The source serializes as a SERVER node holding only the
 * connection id.
 */
package t3.utils.export.source;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.math3.util.Pair;
import org.eclipse.jface.viewers.StyledString;

import app.eldanex.gui.AppWindow;
import app.utils.FileNameSanitizer;
import app.utils.Feature;
import app.utils.connman.MongoServerConnection;
import app.utils.connman.ConnectionError;
import t3.utils.connman.handle.ConnectionHandle;
import app.utils.connman.mongodb.CollectionInfo;
import app.utils.connman.mongodb.MongoClientBuilder;
import t3.utils.transfer.task.source.CursorRowSource;
import t3.utils.query.builder.FindQuery;

public class ServerExportSource extends SerializableExportSource {

    public ServerExportSource(UUID connectionId) {
        super(connectionId);
    }

    @Override
    public String getSummary() {

        // Falls back to 'Not Connected' when the id no longer resolves; the label and styled label
        // reuse this text.
        if (getConnectionSettings() == null)
            return "Not Connected";

        return getConnectionSettings().getDisplayName();
    }

    @Override
    public String getLabel() {
        return getSummary();
    }

    @Override
    public StyledString getStyledLabel() {
        return new StyledString(getSummary());
    }

    @Override
    public String getTypeName() {
        return "Server";
    }

    @Override
    public String getDescription() {
        return "All databases from the specified server";
    }

    @Override
    public Path getExportPath(String desiredFileSeparator) {

        // A single component: the sanitized connection folder name.
        return Paths.get(FileNameSanitizer.sanitizeFileName(replaceSeparator(getConnectionFolderName(), desiredFileSeparator), desiredFileSeparator));
    }

    @Override
    public boolean isSingleSource() {
        return false;
    }

    public List getDatabaseSources() {

        List sources = new ArrayList();

        AppWindow window = AppWindow.getInstance();
        // Opens its own connection through the application window rather than taking a handle, and
        // passes false for both row-source flags.
        MongoServerConnection connection = window.getMongoApp().openConnection(getConnectionId(), false, false);

        List<Pair> rawData = listAllCollections(connection);

        for (Pair row : rawData) {
            FindQuery dbQuery = FindQuery.create((String) row.getFirst(), ((CollectionInfo) row.getSecond()).name);
            sources.add(new CursorRowSource(connection, dbQuery, false, false));
        }

        return sources;
    }

    @Override
    public List createExportTasks(ExportOptions exportOptions) throws ConnectionError {
        ConnectionHandle connection = exportOptions.getConnection();
        String parentPath = exportOptions.getDatabaseName();
        List tasks = new ArrayList<>();

        List<Pair> rawData = listAllCollections(connection.getConnection());

        for (Pair row : rawData) {
            FindQuery dbQuery = FindQuery.create((String) row.getFirst(), ((CollectionInfo) row.getSecond()).name);
            // For example, database 'shop' and collection 'orders' give the entry 'shop/orders',
            // with each part sanitized separately.
            String entryPath = Paths.get(FileNameSanitizer.sanitizeFileName((String) row.getFirst(), parentPath),
                    FileNameSanitizer.sanitizeFileName(((CollectionInfo) row.getSecond()).name, parentPath)).toString();
            tasks.add(new Pair<>(entryPath,
                    new CursorRowSource(connection.getConnection(), dbQuery, exportOptions.isFlagSet(), exportOptions.isFlag3Set())));
        }

        // Released after all row sources are built, since each one holds the connection taken from
        // this handle.
        connection.release();

        return tasks;
    }

    // Pairs each database name with every collection it contains
    private List listAllCollections(MongoServerConnection connection) {

        List list = new ArrayList();
        List databaseNames = connection.listDatabaseNames();

        for (String databaseName : (List<String>) databaseNames) {

            // A database that lists no collections adds no pairs, so it gets no export entry.
            List<CollectionInfo> tmp = MongoClientBuilder.getInstance().listCollections(connection, databaseName);

            for (CollectionInfo cInfo : tmp) {
                // Pairs follow the database listing order, and within each database the collection
                // listing order.
                list.add(new Pair(databaseName, cInfo));
            }
        }

        return list;
    }

    @Override
    public Map toMap() {
        Map map = super.toMap();

        // Only the type is added; the parent's map already holds the connection id.
        map.put("type", NodeType.SERVER.name());

        return map;
    }

    public static ServerExportSource fromMap(UUID connectionId, Map map) {
        // The map carries nothing this source needs beyond the connection id passed in.
        return new ServerExportSource(connectionId);
    }

    @Override
    public String getContextConnectionName() {

        if (getConnectionSettings() == null) {
            return "Not Connected";
        } else {
            return getConnectionSettings().getDisplayName();
        }
    }

    @Override
    public String getContextDatabaseName() {
        // A server-wide source has no single database or collection.
        return null;
    }

    @Override
    public String getContextCollectionName() {
        return null;
    }

    @Override
    public String getContextConnectionInfo() {
        return describeConnection(getConnectionSettings());
    }

    @Override
    public String getContextConnectionDetails() {
        return describeConnectionDetails(getConnectionSettings());
    }

    @Override
    public String getContextTypeName() {
        return null;
    }

    @Override
    public NodeType getType() {
        return NodeType.SERVER;
    }

    @Override
    public Feature getAppFeature() {
        return Feature.EXPORT_CONNECTION_TREE_ITEM;
    }
}
