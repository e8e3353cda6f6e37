/*
 * Two orderings for listed items: by label, or as inserted.
 */
package app.eldanex.gui;

public enum SortMode {
	BY_LABEL,
	INSERTION_ORDER,
}
