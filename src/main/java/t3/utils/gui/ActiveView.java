package t3.utils.gui;

/**
 * One of the result views (tree, table, JSON text) that can be the shown one.
 */
public interface ActiveView {

	/**
	 * Brings the view up to date before it is shown.
	 */
	void prepare();

	/**
	 * Whether the view has something to show.
	 */
	boolean canShow();

	/**
	 * Shows (true) or hides (false) the view.
	 */
	void setVisibleState(boolean visible);
}
