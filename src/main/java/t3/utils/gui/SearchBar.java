package t3.utils.gui;

/**
 * The find (and replace) bar of a result view.
 */
public interface SearchBar {

	/**
	 * Shows the bar.
	 *
	 * @param searchOnly true to show the search field alone, false to show the replace part as well
	 * @param focusReplace true to put the focus in the replace field
	 */
	void show(boolean searchOnly, boolean focusReplace);

	/**
	 * Whether the replace part is currently shown.
	 */
	boolean isReplaceShown();
}
