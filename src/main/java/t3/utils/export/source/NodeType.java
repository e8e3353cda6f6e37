/*
 * Lists the kinds of export-source nodes; toMap writes their names as the serialized "type" tag.
 */
package t3.utils.export.source;

import java.util.EnumSet;

public enum NodeType {
    AGGREGATION_QUERY, ARRAY, COLLECTION, COLLECTIONS_NODE, CURSOR, DATABASE, DOCUMENTS, FIND_QUERY, GRID_FS_NODE, GRID_FS_BUCKET, SERVER, SYSTEM_COLLECTIONS_NODE, VIEWS_NODE;

    /**
     * True only for ARRAY, CURSOR and DOCUMENTS; a new EnumSet is built on every call.
     */
    public boolean isNotSaveable() {

        return EnumSet.of(NodeType.ARRAY, NodeType.CURSOR, NodeType.DOCUMENTS).stream()
                .anyMatch(nt -> nt == this);
    
    }
    
}
