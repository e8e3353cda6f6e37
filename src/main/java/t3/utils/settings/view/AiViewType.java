package t3.utils.settings.view;

/**
 * How documents are shown by default.
 */
public enum AiViewType {
	TREE_VIEW, TABLE_VIEW, JSON_VIEW
}
