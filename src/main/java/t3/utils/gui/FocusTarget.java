package t3.utils.gui;

/**
 * Which part of a tool tab takes the focus: the tool tab itself or its results tab.
 */
public enum FocusTarget {
	TOP_LEVEL_TAB,
	RESULTS_TAB
}
