package app.eldanex.gui;

import java.util.Optional;

import t3.utils.connlist.CollectionNode;
import t3.utils.connlist.IndexGroupNode;
import t3.utils.connlist.IndexNode;

/**
 * What the index manager is opened for: an existing index of a collection, or a new index when
 * the collection or its index folder was chosen.
 */
record IndexAction(CollectionNode getCollection, String getIndexName, boolean isNew) {

	/** The index action of a tree node; empty for nodes that are no index, index folder or collection. */
	static Optional<IndexAction> parse(Object node) {
		// For an index, the collection comes through its owner and isNew is false. Folders and
		// collections give a null index name and isNew true.
		if (node instanceof IndexNode index) {
			return Optional.of(new IndexAction(index.getOwner().getCollectionNode(), index.getIndexName(), false));
		}
		if (node instanceof IndexGroupNode group) {
			return Optional.of(new IndexAction(group.getCollectionNode(), null, true));
		}
		if (node instanceof CollectionNode collection) {
			return Optional.of(new IndexAction(collection, null, true));
		}
		// Any other node, null included, gives no action.
		return Optional.empty();
	}
}
