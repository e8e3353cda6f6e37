package app.eldanex.gui;

import t3.utils.gui.ActionMenuItem;

/**
 * The step into / step out items of the View menu.
 */
record StepMenuItems(ActionMenuItem stepIntoColumnItem, ActionMenuItem stepIntoCellItem, ActionMenuItem stepOutItem) {
}
