/*
 * Groups the nine items of the GridFS menu so they can be passed around as one value. The fields
 * are final and each has a plain getter, so the set of items is fixed once the object is
 * constructed.
 */
package app.eldanex.gui;

import t3.utils.gui.ActionMenuItem;

/**
 * The items of the GridFS menu; an item is null when its feature is not licensed.
 */
final class GridFsItems {
	private final ActionMenuItem openItem;
	private final ActionMenuItem viewFileItem;
	private final ActionMenuItem renameFileItem;
	private final ActionMenuItem editMetaDataItem;
	private final ActionMenuItem saveFileItem;
	private final ActionMenuItem removeFileItem;
	private final ActionMenuItem addFileItem;
	private final ActionMenuItem copyItem;
	private final ActionMenuItem dropItem;

	/**
	 * Stores the arguments as given, with no null checks, so any getter may return null and
	 * callers must test an item before using it.
	 */
	GridFsItems(ActionMenuItem openItem, ActionMenuItem viewFileItem, ActionMenuItem renameFileItem,
			ActionMenuItem editMetaDataItem, ActionMenuItem saveFileItem, ActionMenuItem removeFileItem,
			ActionMenuItem addFileItem, ActionMenuItem copyItem, ActionMenuItem dropItem) {
		this.openItem = openItem;
		this.viewFileItem = viewFileItem;
		this.renameFileItem = renameFileItem;
		this.editMetaDataItem = editMetaDataItem;
		this.saveFileItem = saveFileItem;
		this.removeFileItem = removeFileItem;
		this.addFileItem = addFileItem;
		this.copyItem = copyItem;
		this.dropItem = dropItem;
	}

	ActionMenuItem getOpenItem() {
		return openItem;
	}

	ActionMenuItem getViewFileItem() {
		return viewFileItem;
	}

	ActionMenuItem getRenameFileItem() {
		return renameFileItem;
	}

	ActionMenuItem getEditMetaDataItem() {
		return editMetaDataItem;
	}

	ActionMenuItem getSaveFileItem() {
		return saveFileItem;
	}

	ActionMenuItem getRemoveFileItem() {
		return removeFileItem;
	}

	ActionMenuItem getAddFileItem() {
		return addFileItem;
	}

	ActionMenuItem getCopyItem() {
		return copyItem;
	}

	ActionMenuItem getDropItem() {
		return dropItem;
	}
}
