package app.eldanex.gui;

import t3.utils.gui.ActionMenuItem;

/**
 * The add items of the Database menu; the view item is null when the aggregation editor is not
 * licensed.
 */
final class CollectionItems {
	private final ActionMenuItem addCollectionItem;
	private final ActionMenuItem addViewItem;
	private final ActionMenuItem addBucketItem;

	CollectionItems(ActionMenuItem addCollectionItem, ActionMenuItem addViewItem, ActionMenuItem addBucketItem) {
		this.addCollectionItem = addCollectionItem;
		this.addViewItem = addViewItem;
		this.addBucketItem = addBucketItem;
	}

	ActionMenuItem getAddCollectionItem() {
		return addCollectionItem;
	}

	/**
	 * This is null when the aggregation editor is not licensed, so check it before use.
	 */
	ActionMenuItem getAddViewItem() {
		return addViewItem;
	}

	ActionMenuItem getAddBucketItem() {
		return addBucketItem;
	}
}
