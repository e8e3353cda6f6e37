package t3.utils.connlist;

/**
 * The "Collection History" item below a collection (with collection details shown and the
 * collection history recorded): opening it shows the changes made to the collection's documents.
 */
public class CollectionDetailNode extends ColorableItem {

	private final CollectionNode collection;

	public CollectionDetailNode(CollectionNode collection) {
		this.collection = collection;
	}

	@Override
	public String getName() {
		return "Collection History";
	}

	@Override
	public ColorableItem getParentItem() {
		// The parent is the collection itself, so colour, lock and connection come from it.
		return collection;
	}

	public CollectionNode getCollection() {
		return collection;
	}
}
