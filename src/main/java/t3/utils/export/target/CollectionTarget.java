/*
 * A SelectionTarget that names one collection by connection id, database and collection name,
 * which can be matched against a CollectionRef and rebuilt from a stored map.
 */
package t3.utils.export.target;

import java.util.Map;
import java.util.UUID;

import t3.utils.export.source.CollectionRef;

public class CollectionTarget extends SelectionTarget {

    public CollectionTarget(UUID connectionId, String databaseName, String collectionName) {
        super(connectionId, databaseName, collectionName);
    }

    /**
     * All three of this target's own fields must be non-null, as equals is called on them; null
     * values on the CollectionRef side just fail to match.
     */
    public boolean matches(CollectionRef collectionRef) {
        return connectionId.equals(collectionRef.getConnectionId())
                && databaseName.equals(collectionRef.getDatabaseName())
                && selectionName.equals(collectionRef.getCollectionName());
    }

    public static CollectionTarget fromMap(Map map) {
        UUID connectionId = UUID.fromString((String) map.get("connectionId"));
        String databaseName = (String) map.get("databaseName");
        String selectionName = null;
        // This is a containsKey test, not a null check: a "collectionName" key wins even when its
        // value is null, and "selectionName", the key toMap writes, is read only when it is
        // absent.
        if(map.containsKey("collectionName")) {
            selectionName = (String) map.get("collectionName");
        } else {
            selectionName = (String) map.get("selectionName");
        }
        return new CollectionTarget(connectionId, databaseName, selectionName);
    }
}
