package t3.utils.docsview.dialogs;

/**
 * Which query the update dialog starts with: the search query of the view, the selected documents,
 * or the update.
 */
public enum QueryFocus {
	SEARCH_QUERY,
	SELECTION,
	/**
	 * The query then starts with the selection if there is one, else the search query.
	 */
	UPDATE
}
