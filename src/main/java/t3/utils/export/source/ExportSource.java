/*
 * Abstract base for export sources that locate their documents by connection id, database name and
 * collection name, all fixed at construction. It serializes those three values plus the query
 * string into a map. It builds plain and styled 'connection > database > collection' labels and
 * resolves the connection settings by id through the connection manager on every call. The static
 * createFromMap picks the concrete subclass for a node type. Subclasses share the protected stale
 * flag and separator.
 */
package t3.utils.export.source;

import com.google.common.base.Strings;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.eclipse.jface.viewers.StyledString;

import app.utils.connman.MongoConnectionManager;
import app.utils.connman.ConnectionSettings;

/**
 * Export source object - the object used to encapsulate the source and retrieval 
 * of documents to be exported
 */
public abstract class ExportSource implements DocsView, ExportSourceItem {

    private final UUID connectionId;
    private final String databaseName;
    private final String collectionName;
    protected final String separator = " > ";

    public ExportSource(UUID connectionId, String databaseName, String collectionName) {
        this.connectionId = connectionId;
        this.databaseName = databaseName;
        this.collectionName = collectionName;
    }
    
    /**
     * Starts false; CursorExportSource sets it for sources restored from a map.
     */
    protected boolean stale = false;

    @Override
    public boolean isStale() {
        return stale;
    }

    @Override
    public Map toMap() {
        Map map = new HashMap<>();

        // Null ids and names are left out of the map, while the query string is always written, as
        // an empty string when absent.
        if (connectionId != null) {
            map.put("connectionId", connectionId.toString());
        }
        if (databaseName != null) {
            map.put("databaseName", databaseName);
        }
        if (collectionName != null) {
            map.put("collectionName", collectionName);
        }

        map.put("queryString", Strings.nullToEmpty(getQueryString()));

        return map;
    }

    private String getConnectionName() {
        // Empty when there is no connection id at all, and 'Not Connected' when the id no longer
        // resolves to settings.
        String connectionName = "";
        if (connectionId != null) {

            if (getConnectionSettings() == null) {
                connectionName = "Not Connected";
            } else {
                connectionName = getConnectionSettings().getDisplayName();
            }
        }

        return connectionName;
    }

    @Override
    public String getLabel() {
        String displayName = "";
        // Blank only when both names are null; if just one is null it appears as 'null', as in
        // 'Local > shop > null'.
        if (databaseName == null && collectionName == null) {
            return displayName;
        }

        displayName = getConnectionName() + separator + databaseName + separator + collectionName;
        return displayName;
    }

    @Override
    public StyledString getStyledLabel() {
        StyledString display = new StyledString(getConnectionName());

        StyledString databaseNameS = getStyledDatabaseName();
        StyledString collectionNameS = getStyledCollectionName();

        // Both styled names are needed; otherwise the whole label is empty, connection name
        // included.
        if (databaseNameS != null && collectionNameS != null) {
            display.append(separator).append(databaseNameS);
            display.append(separator).append(collectionNameS);

            return display;
        }
        return new StyledString("");
    }

    /** The documents are held by the source itself. */
    @Override
    public boolean isLoaded() {
        return true;
    }

    @Override
    public boolean isRemote() {
        return false;
    }

    public ConnectionSettings getConnection() {
        return getConnectionSettings();
    }

    protected ConnectionSettings getConnectionSettings() {
        // Looked up again on each call, so a connection removed in the meantime is seen at once;
        // callers handle a null result with placeholder text.
        return (ConnectionSettings) MongoConnectionManager.getInstance().findById(connectionId);
    }

    @Override
    public UUID getConnectionId() {
        return connectionId;
    }

    @Override
    public String getDatabaseName() {
        return databaseName;
    }

    @Override
    public String getCollectionName() {
        return collectionName;
    }

    public static ExportSourceItem createFromMap(NodeType type, Map map) {
        // Only cursor, selected-documents and array sources are restored here; any other type
        // throws, and a null type fails at the switch itself.
        switch (type) {
            case CURSOR:
                return CursorExportSource.fromMap(map);
            case DOCUMENTS:
                return SelectedDocumentsSource.fromMap(map);
            case ARRAY:
                return ArraySource.fromMap(map);
        }

        throw new IllegalStateException("Not supported Export source type: " + type.name());
    }

    @Override
    public boolean isCursorBased() {
        return false;
    }
    
    @Override
    public boolean isDocumentsBased() {
        return false;
    }

    @Override
    public String getContextConnectionName() {

        ConnectionSettings tu = getConnectionSettings();
        if (tu == null) {
            // Unlike the subclasses' 'Not Connected' fallback, this base version returns null.
            return null;
        } else {
            return tu.getDisplayName();
        }
    }

    @Override
    public String getContextDatabaseName() {
        return databaseName;
    }

    @Override
    public String getContextCollectionName() {
        return collectionName;
    }

    @Override
    public String getContextConnectionInfo() {
        return describeConnection(getConnectionSettings());
    }

    @Override
    public String getContextConnectionDetails() {
        return describeConnectionDetails(getConnectionSettings());
    }

    public String getTypeLabel() {
        // Subclasses without their own type label show the context type name here, which may be
        // null.
        return getContextTypeName();
    }
}
