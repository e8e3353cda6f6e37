package app.eldanex.gui;

import t3.utils.gui.ActionMenuItem;

/**
 * The field items of the Document menu.
 */
record FieldMenuItems(ActionMenuItem editValueItem, ActionMenuItem removeFieldItem, ActionMenuItem renameFieldItem,
		ActionMenuItem addFieldItem) {
}
