package t3.eldanex.gui.bookmarks;

/**
 * Callback without arguments.
 *
 */
public interface RefreshCallback
{
	/**
	 * Takes no arguments and returns nothing; the caller gets no result from it.
	 */
	void execute();
}
