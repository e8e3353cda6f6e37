/*
 * Bundles seven action items into one value that can be passed around. Each item is fixed at
 * construction and read back through its matching getter. The class adds no checks or behaviour,
 * so a null item is stored and returned as it is.
 */
package app.eldanex.gui;

import t3.utils.gui.ActionMenuItem;

/**
 * The copy and paste items of the Edit menu.
 */
final class CopyMenuItems {
	private final ActionMenuItem copyValueAsTextItem;
	private final ActionMenuItem copyValueItem;
	private final ActionMenuItem copyFieldItem;
	private final ActionMenuItem copyFieldPathItem;
	private final ActionMenuItem copyObjectIdDateItem;
	private final ActionMenuItem copyDocumentItem;
	private final ActionMenuItem pasteDocumentsItem;

	/**
	 * Arguments are stored in the order listed. All of them share one type, so the compiler does
	 * not catch a swapped pair and the wrong item would be returned by a getter.
	 */
	CopyMenuItems(ActionMenuItem copyValueAsTextItem, ActionMenuItem copyValueItem, ActionMenuItem copyFieldItem,
			ActionMenuItem copyFieldPathItem, ActionMenuItem copyObjectIdDateItem, ActionMenuItem copyDocumentItem,
			ActionMenuItem pasteDocumentsItem) {
		this.copyValueAsTextItem = copyValueAsTextItem;
		this.copyValueItem = copyValueItem;
		this.copyFieldItem = copyFieldItem;
		this.copyFieldPathItem = copyFieldPathItem;
		this.copyObjectIdDateItem = copyObjectIdDateItem;
		this.copyDocumentItem = copyDocumentItem;
		this.pasteDocumentsItem = pasteDocumentsItem;
	}

	ActionMenuItem getCopyValueAsTextItem() {
		return copyValueAsTextItem;
	}

	ActionMenuItem getCopyValueItem() {
		return copyValueItem;
	}

	ActionMenuItem getCopyFieldItem() {
		return copyFieldItem;
	}

	ActionMenuItem getCopyFieldPathItem() {
		return copyFieldPathItem;
	}

	ActionMenuItem getCopyObjectIdDateItem() {
		return copyObjectIdDateItem;
	}

	ActionMenuItem getCopyDocumentItem() {
		return copyDocumentItem;
	}

	ActionMenuItem getPasteDocumentsItem() {
		return pasteDocumentsItem;
	}
}
