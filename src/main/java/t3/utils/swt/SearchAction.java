package t3.utils.swt;

/**
 * A search that a search field runs (for example on Enter or on its search button).
 */
public interface SearchAction {

	/**
	 * Takes no argument and gives no result. The action gets its input and shows its outcome
	 * itself.
	 */
	void execute();
}
