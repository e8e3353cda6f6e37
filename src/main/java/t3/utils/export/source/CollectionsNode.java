/*
 * Defines an export source for all regular collections of one database. It reuses the database
 * source and changes only its label, marks itself non-terminal, narrows the collection listing and
 * sets its own serialized type tag.
 */
package t3.utils.export.source;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.eclipse.jface.viewers.StyledString;

import app.utils.connman.MongoServerConnection;
import app.utils.connman.mongodb.CollectionType;
import app.utils.connman.mongodb.MongoClientBuilder;

public class CollectionsNode extends DatabaseExportSource {

    public CollectionsNode(UUID id, String databaseName) {
        super(id, databaseName);
    }

    @Override
    public String getLabel() {
        // Label is built on the database source's "connection > database".
        return getSummary() + " > Collections";
    }

    @Override
    public StyledString getStyledLabel() {
        // The styled label is the plain label with no styling.
        return new StyledString(getLabel());
    }

    @Override
    public String getTitle() {
        return "Collections";
    }

    @Override
    public String getDescription() {
        return "All collections from the specified database";
    }

    @Override
    public boolean isTerminal() {
        return false;
    }

    @Override
    protected List listCollections(MongoServerConnection c) {
        // Lists collections through the shared client builder, then drops views and any collection
        // that MongoServerConnection reports as a system collection for this database.
        return (List) MongoClientBuilder.getInstance().listCollections(c, getDatabaseName()).stream().filter(ci -> {
            return ci.type != CollectionType.VIEW && !MongoServerConnection.isSystemCollection(getDatabaseName(), ci.name);
        }).collect(Collectors.toList());
    }

    @Override
    public Map toMap() {
        Map map = super.toMap();
        // Overwrites the type tag written by the superclass, so fromMap dispatch sees
        // COLLECTIONS_NODE.
        map.put("type", NodeType.COLLECTIONS_NODE.name());
        return map;
    }

    public static CollectionsNode fromMap(UUID id, Map map) {
        // Only databaseName is read from the map; the id comes from the argument.
        return new CollectionsNode(id, (String) map.get("databaseName"));
    }

    @Override
    public String getName() {
        return "Collections";
    }

    @Override
    public NodeType getNodeType() {
        return NodeType.COLLECTIONS_NODE;
    }
}
