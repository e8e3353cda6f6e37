package app.eldanex.gui;

/**
 * Sort order for listed items.
 */
public enum SortOrder {
	BY_LABEL,
	INSERTION_ORDER,
}
