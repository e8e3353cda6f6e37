/*
 * Identifies a database and collection pair together with the connection it belongs to, and
 * renders it as plain or styled text. The database and collection names are fixed at construction,
 * but the connection id can be replaced. Labels are looked up again on every call by asking the
 * MongoConnectionManager singleton for the connection stored in connectionId, so after
 * setConnectionId they follow the new connection.
 */
package eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.UUID;

import org.eclipse.jface.viewers.StyledString;

import app.eldanex.gui.StyledStrings;
import app.utils.connman.MongoConnectionManager;
import t3.utils.export.CollectionDescriptor;

/** A reference to a collection in a database. */
public class CollectionRef implements CollectionDescriptor {
    private final String database;
    private final String collection;

    /** The connection this reference is associated with.*/
    private UUID connectionId;

    public CollectionRef(String database, String collection, UUID connId) {
        this.database = database;
        this.collection = collection;
        this.connectionId = connId;
    }

    public UUID getConnectionId() { return connectionId; }
    /**
     * The only mutable state, which lets one reference be re-pointed at another connection without
     * rebuilding it.
     */
    public void setConnectionId(UUID connID) {
        this.connectionId = connID;
    }
    // Implementation of CollectionDescriptor interface

    @Override
    public String getFullName() {
        // Example: database "shop" and collection "orders" give "shop > orders".
        return database + " > " + collection;
    }

    @Override
    public StyledString toStyledString() {
        // Each part is described with its label from the current connection and joined by the same
        // " > " separator that getFullName uses.
        StyledString styledString =
                     StyledStrings.describe(database,getDatabaseLabel());
        styledString.append(" > ");
        styledString.append(
                StyledStrings.describe(collection, getCollectionLabel()));
        return styledString;
    }

    @Override
    public String getDatabase() {
        return database;
    }

    @Override
    public String getCollection() {
        return collection;
    }

    @Override
    public String getDatabaseLabel() {
        // Not cached, so each call reflects whatever connectionId holds at that moment.
        return databaseLabelOf(MongoConnectionManager.getInstance()
                                              .getConnection(connectionId));
    }

    @Override
    public String getCollectionLabel() {
        return collectionLabelOf(MongoConnectionManager.getInstance()
                                                     .getConnection(connectionId));
    }
}
