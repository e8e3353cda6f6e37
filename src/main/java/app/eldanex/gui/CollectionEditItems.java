package app.eldanex.gui;

import t3.utils.gui.ActionMenuItem;

/**
 * The rename, duplicate, clear and drop items of the Collection menu.
 */
record CollectionEditItems(ActionMenuItem renameItem, ActionMenuItem duplicateItem, ActionMenuItem clearItem,
		ActionMenuItem dropItem) {
}
