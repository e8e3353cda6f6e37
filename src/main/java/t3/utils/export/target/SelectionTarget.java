/*
 * Identifies a database object by connection id, database name and selection name, and renders it
 * as a "connection > database > selection" label. The connection is looked up in
 * ConnectionRegistry on each call, so labels show the registry's current entry and fall back to
 * "Connection no longer exists" once the id is gone.
 */
package t3.utils.export.target;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.eclipse.jface.viewers.StyledString;

import app.eldanex.gui.StyledLabels;
import app.utils.connman.ConnectionRegistry;
import app.utils.connman.ConnectionSettings;

public class SelectionTarget {

    /**
     * Protected so subclasses such as CollectionTarget read them directly; equals and hashCode use
     * all three, along with the exact runtime class.
     */
    protected UUID connectionId;
    protected String databaseName;
    protected String selectionName;

    public SelectionTarget(UUID connectionId, String dbName, String collectionName) {
        this.connectionId = connectionId;
        this.databaseName = dbName;
        this.selectionName = collectionName;
    }

    public String getConnectionName() {
        return getConnection() == null
                ? "Connection no longer exists"
                : getConnection().getDescription();
    }

    public StyledString getStyledLabel() {
        return new StyledString(getConnectionName()).append(" > ")
                .append(StyledLabels.styledLabel(getConnection(), databaseName))
                .append(" > ")
                .append(StyledLabels.styledValue(getConnection(), databaseName, selectionName));
    }

    /**
     * For example, a connection described as "Local", database "shop" and selection "orders" give
     * "Local > shop > orders"; a null database or selection prints as "null".
     */
    public String getLabel() {
        return (getConnection() == null
                ? "Connection no longer exists"
                : getConnection().getDescription()) + " > " + databaseName + " > " + selectionName;
    }

    public String getDisplayLabel() {
        return getLabel();
    }

    public UUID getConnectionId() {
        return connectionId;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public String getSelectionName() {
        return selectionName;
    }

    /**
     * Null when the registry has no entry for connectionId; each call repeats the lookup.
     */
    public ConnectionSettings getConnection() {
        return ConnectionRegistry.getInstance().getConnection(connectionId);
    }

    /**
     * connectionId must be non-null. The name is written under "selectionName", and
     * CollectionTarget.fromMap also accepts "collectionName".
     */
    public Map toMap() {
        Map map = new HashMap();
        map.put("connectionId", connectionId.toString());
        map.put("databaseName", databaseName);
        map.put("selectionName", selectionName);
        return map;
    }

    /**
     * Reads only the "selectionName" key, unlike CollectionTarget.fromMap; a missing
     * "connectionId" makes UUID.fromString throw.
     */
    public static SelectionTarget fromMap(Map map) {
        UUID connectionId = UUID.fromString((String) map.get("connectionId"));
        String dbName = (String) map.get("databaseName");
        String collectionName = (String) map.get("selectionName");
        return new SelectionTarget(connectionId, dbName, collectionName);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SelectionTarget that = (SelectionTarget) o;
        return Objects.equals(connectionId, that.connectionId) &&
                Objects.equals(databaseName, that.databaseName) &&
                Objects.equals(selectionName, that.selectionName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(connectionId, databaseName, selectionName);
    }
}
