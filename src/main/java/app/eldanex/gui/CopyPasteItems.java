package app.eldanex.gui;

import t3.utils.gui.ActionMenuItem;

/**
 * The copy, paste, export and import items of the Database menu; the copy and paste items are
 * null when copying tree items is not licensed.
 */
final class CopyPasteItems {
	private final ActionMenuItem copyTreeItem;
	private final ActionMenuItem copyAllItem;
	private final ActionMenuItem pasteItem;
	private final ActionMenuItem pasteCollectionItem;
	private final ActionMenuItem exportItem;
	private final ActionMenuItem importItem;

	/**
	 * Stores each item as given with no null check; the copy and paste items may be null, so
	 * callers test them before enabling or using them.
	 */
	CopyPasteItems(ActionMenuItem copyTreeItem, ActionMenuItem copyAllItem, ActionMenuItem pasteItem,
			ActionMenuItem pasteCollectionItem, ActionMenuItem exportItem, ActionMenuItem importItem) {
		this.copyTreeItem = copyTreeItem;
		this.copyAllItem = copyAllItem;
		this.pasteItem = pasteItem;
		this.pasteCollectionItem = pasteCollectionItem;
		this.exportItem = exportItem;
		this.importItem = importItem;
	}

	ActionMenuItem getCopyTreeItem() {
		return copyTreeItem;
	}

	ActionMenuItem getCopyAllItem() {
		return copyAllItem;
	}

	/**
	 * Null whenever the constructor got null, like the copy items.
	 */
	ActionMenuItem getPasteItem() {
		return pasteItem;
	}

	ActionMenuItem getPasteCollectionItem() {
		return pasteCollectionItem;
	}

	ActionMenuItem getExportItem() {
		return exportItem;
	}

	ActionMenuItem getImportItem() {
		return importItem;
	}
}
