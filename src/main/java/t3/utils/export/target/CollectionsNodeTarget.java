/*
 * A SelectionTarget subtype with no members of its own; its distinct class keeps it unequal to a
 * plain SelectionTarget holding the same values.
 */
package t3.utils.export.target;

import java.util.UUID;

public class CollectionsNodeTarget extends SelectionTarget {

    public CollectionsNodeTarget(UUID connectionId, String databaseName, String selectionName) {
        super(connectionId, databaseName, selectionName);
    }

}
