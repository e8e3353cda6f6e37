package app.eldanex.gui;

import t3.utils.gui.ActionMenuItem;

/**
 * The view, edit and delete document items of the Document menu.
 */
record DocumentMenuItems(ActionMenuItem viewItem, ActionMenuItem editItem, ActionMenuItem deleteItem) {
}
