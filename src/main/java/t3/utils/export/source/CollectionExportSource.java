/*
 * Base for export sources that point at one collection of one database on a stored connection,
 * identified by a connection id plus database and collection names. It adds both names to the map
 * its parent serializes. It builds plain and styled 'connection > database > collection' labels.
 * It answers the context queries from those names and from connection settings looked up by id.
 * Equality and hashing combine the parent's with both names.
 */
package t3.utils.export.source;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.eclipse.jface.viewers.StyledString;

public abstract class CollectionExportSource extends SerializableExportSource implements DocsView {
    
    /**
     * Both names can change after construction: collectionName has a setter, and both take part in
     * equals and hashCode.
     */
    protected String databaseName;
    protected String collectionName;

    public CollectionExportSource(UUID connectionId, String databaseName, String collectionName) {
        super(connectionId);
        this.databaseName = databaseName;
        this.collectionName = collectionName;
    }

    @Override
    public Map toMap() {
        // Starts from the parent's map so its connection entries are kept, and the two names are
        // layered on top.
        Map map = super.toMap();

        map.put("databaseName", databaseName);
        map.put("collectionName", collectionName);

        return map;
    }

    @Override
    public boolean isSingleSource() {
        return true;
    }

    /**
     * Falls back to a fixed message when the id no longer resolves to connection settings;
     * getContextConnectionName shows different fallback text for the same case.
     */
    public String getConnectionName() {

        String connectionName;
        if (getConnectionSettings() == null) {
            connectionName = "Connection no longer exists";
        } else {
            connectionName = getConnectionSettings().getDisplayName();
        }

        return connectionName;
    }

    @Override
    public String getLabel() {

        // For example, connection 'Local', database 'shop' and collection 'orders' give 'Local >
        // shop > orders'.
        return getConnectionName() + " > " + databaseName + " > " + collectionName;
    }

    @Override
    public StyledString getStyledLabel() {
        StyledString connectionName = new StyledString(getConnectionName());
        return connectionName.append(" > ").append(getStyledDatabaseName()).append(" > ").append(getStyledCollectionName());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing concrete classes keeps two different subclasses with the same names unequal.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        CollectionExportSource dr = (CollectionExportSource) o;
        return Objects.equals(databaseName, dr.databaseName) &&
                Objects.equals(collectionName, dr.collectionName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), databaseName, collectionName);
    }

    @Override
    public String toString() {
        return "SerializableSingleExportSource{" +
                "databaseName='" + databaseName + '\'' +
                ", collectionName='" + collectionName + '\'' +
                "} " + super.toString();
    }

    @Override
    public String getEntryName() {
        return collectionName;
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

    /**
     * Renaming an instance that already sits in a hash-based collection changes its hashCode,
     * since the name is part of it.
     */
    public void setCollectionName(String collectionName) {
        this.collectionName = collectionName;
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

    @Override
    public String getContextTypeName() {
        return null;
    }
}
