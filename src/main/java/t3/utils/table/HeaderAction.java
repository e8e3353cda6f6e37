package t3.utils.table;

/**
 * What a click on a column's header does.
 */
public interface HeaderAction {

	/**
	 * Runs on every click on the header of the column it is set on.
	 */
	void execute();
}
