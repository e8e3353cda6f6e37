package app.eldanex.gui;

import t3.utils.connlist.CollectionNode;

/**
 * A collection picked in the tree, directly or through one of its indexes: the collection, the
 * index name (empty for the collection or its index folder) and whether the pick was the
 * collection itself or its index folder rather than a single index.
 */
record ItemEntry(CollectionNode collection, String innerName, boolean containerLike) {
}
