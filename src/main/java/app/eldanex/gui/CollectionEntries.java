package app.eldanex.gui;

import java.util.List;

import t3.utils.connlist.CollectionNode;

/**
 * The collections of a selection, and whether nothing else was selected.
 */
record CollectionEntries(List<CollectionNode> collections, boolean onlyCollections) {
}
