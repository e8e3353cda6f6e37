/*
 * Exports every collection that listCollections returns for one database of a stored connection,
 * writing each collection to its own entry named after it. It serializes as a DATABASE node
 * carrying the database name. Labels and export paths come from the connection's display or folder
 * name and the database name. listCollections is the override point: SystemCollectionsExportSource
 * narrows it, and createExportTasks uses the narrowed list unchanged.
 */
package t3.utils.export.source;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.math3.util.Pair;
import org.eclipse.jface.viewers.StyledString;

import app.utils.FileNameSanitizer;
import app.utils.Feature;
import app.utils.connman.MongoServerConnection;
import app.utils.connman.ConnectionError;
import app.utils.connman.ConnectionSettings;
import t3.utils.connman.handle.ConnectionHandle;
import app.utils.connman.mongodb.CollectionInfo;
import app.utils.connman.mongodb.MongoClientBuilder;
import t3.utils.transfer.task.source.CursorRowSource;
import t3.utils.query.builder.FindQuery;

public class DatabaseExportSource extends SerializableExportSource {

    private String databaseName;

    public DatabaseExportSource(UUID connectionId, String databaseName) {
        super(connectionId);
        this.databaseName = databaseName;
    }

    @Override
    public String getDatabaseName() {
        return databaseName;
    }

    public String getConnectionName() {

        // Default shown when the id no longer resolves to connection settings.
        String connectionName = "Not Connected";

        ConnectionSettings tu = getConnectionSettings();
        if (tu != null) {
            connectionName = tu.getDisplayName();
        }

        return connectionName;
    }

    @Override
    public String getSummary() {
        // Gives text such as 'Local > shop'; getLabel and the system-collections subclass label
        // build on it.
        return getConnectionName() + " > " + getDatabaseName();
    }

    @Override
    public String getLabel() {
        return getSummary();
    }

    @Override
    public StyledString getStyledLabel() {
        StyledString connectionName = new StyledString(getConnectionName());

        return connectionName.append(" > ").append(getStyledDatabaseName());
    }

    @Override
    public String getTypeName() {
        return "Database";
    }

    @Override
    public String getDescription() {
        return "All collections, views, GridFS buckets and System collections from the " +
                "specified database";
    }

    @Override
    public Path getExportPath(String desiredFileSeparator) {
        // Two components, the sanitized connection folder name and then the sanitized database
        // name, such as Local/shop.
        return Paths.get(FileNameSanitizer.sanitizeFileName(replaceSeparator(getConnectionFolderName(), desiredFileSeparator), desiredFileSeparator),
                FileNameSanitizer.sanitizeFileName(databaseName, desiredFileSeparator));
    }

    @Override
    public Path getExportFolderPath(String desiredFileSeparator) {
        // Only the connection folder component, and unlike getExportPath it skips
        // replaceSeparator.
        return Paths.get(FileNameSanitizer.sanitizeFileName(getConnectionFolderName(), desiredFileSeparator));
    }

    @Override
    public boolean isSingleSource() {
        return false;
    }

    @Override
    public List createExportTasks(ExportOptions exportOptions) throws ConnectionError {
        ConnectionHandle connection = exportOptions.getConnection();
        String parentPath = exportOptions.getDatabaseName();
        List tasks = new ArrayList<>();

        // Goes through the overridable listCollections, so each subclass decides which collections
        // get a task.
        List collections = listCollections(connection.getConnection());

        for (CollectionInfo collection : (List<CollectionInfo>) collections) {
            // Each collection becomes one pair: an entry path built from its sanitized name, and a
            // CursorRowSource running a find over that collection, given the options' first and
            // third flags.
            FindQuery dbQuery = FindQuery.create(getDatabaseName(), collection.name);
            String entryPath = replaceSeparator(FileNameSanitizer.sanitizeFileName(collection.name, parentPath),
                    parentPath);
            tasks.add(new Pair<>(Paths.get(entryPath).toString(),
                    new CursorRowSource(connection.getConnection(), dbQuery, exportOptions.isFlagSet(), exportOptions.isFlag3Set())));
        }

        // The handle is released only after every task is built; each CursorRowSource holds the
        // connection obtained from this handle.
        connection.release();

        return tasks;
    }

    /**
     * List collections conforming to the specific criteria from the specified connection
     * 
     * @param connection Connection to list collections from
     * @return List of collection infos
     */
    protected List listCollections(MongoServerConnection connection) {
        return MongoClientBuilder.getInstance().listCollections(connection, getDatabaseName());
    }

    @Override
    public Map toMap() {
        Map map = super.toMap();

        // Type and database name go on top of the parent's map and are what fromMap reads back;
        // fromMap receives the connection id separately.
        map.put("type", NodeType.DATABASE.name());
        map.put("databaseName", databaseName);

        return map;
    }

    public static DatabaseExportSource fromMap(UUID connectionId, Map map) {
        return new DatabaseExportSource(connectionId,
                (String) map.get("databaseName"));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing concrete classes keeps a SystemCollectionsExportSource unequal to a
        // DatabaseExportSource for the same database.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        DatabaseExportSource md = (DatabaseExportSource) o;
        return Objects.equals(databaseName, md.databaseName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), databaseName);
    }

    @Override
    public String getContextConnectionName() {

        String connectionName;
        if (getConnectionSettings() == null) {
            connectionName = "Not Connected";
        } else {
            connectionName = getConnectionSettings().getDisplayName();
        }

        return connectionName;
    }

    @Override
    public String getContextDatabaseName() {
        return databaseName;
    }

    @Override
    public String getContextCollectionName() {
        // No single collection applies to a whole-database source.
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
        return NodeType.DATABASE;
    }

    @Override
    public Feature getAppFeature() {
        return Feature.EXPORT_CONNECTION_TREE_ITEM;
    }

}
