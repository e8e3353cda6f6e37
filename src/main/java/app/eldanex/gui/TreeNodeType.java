/*
 * Plain enumeration of tree node kinds whose constants carry no data or behaviour.
 */
package app.eldanex.gui;

public enum TreeNodeType {
    COLLECTION, VIEW, BUCKET, COLLECTION_MODIFIABLE, NONE;
}
