/*
 * Predicate over one cell of a ShortcutTable, given by row and column.
 */
package app.eldanex.gui;

import t3.utils.shortcuts.ShortcutTable;

@FunctionalInterface
interface RowMatcher {
	boolean matches(ShortcutTable tree, int row, int col);
}
