package app.eldanex.gui;

import t3.utils.gui.ActionMenuItem;

/**
 * The document items of the Collection menu, enabled from the active document panel.
 */
record DocumentItems(ActionMenuItem insertDocumentItem, ActionMenuItem updateDialogItem,
		ActionMenuItem removeDialogItem) {
}
