package utils.docsview.tableview;

/**
 * The order of the rows of a table sorted by a column; Natural is the order they were read in.
 */
public enum SortDirection {
	/**
	 * Natural always goes with no sort column, because TableOptions keeps the two in step.
	 */
	Ascending, Descending, Natural
}
