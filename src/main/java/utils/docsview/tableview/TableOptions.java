package utils.docsview.tableview;

/**
 * How a table level is shown: whether its values may be edited, and the column its rows are
 * sorted by (none for the order they were read in).
 */
public final class TableOptions {

	private final boolean readOnly;
	private final String sortColumn;
	private final SortDirection sortDirection;

	public TableOptions(boolean readOnly) {
		this(readOnly, null, SortDirection.Natural);
	}

	public TableOptions(boolean readOnly, String sortColumn, SortDirection sortDirection) {
		this.readOnly = readOnly;
		// The sort fields are kept consistent: Natural drops the column, and a null column forces
		// Natural. For example, ("name", Natural) gives (null, Natural), and (null, Ascending)
		// also gives (null, Natural).
		this.sortColumn = sortDirection == SortDirection.Natural ? null : sortColumn;
		this.sortDirection = sortColumn == null ? SortDirection.Natural : sortDirection;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	/** The name of the column the rows are sorted by, or null. */
	public String getSortColumn() {
		return sortColumn;
	}

	public SortDirection getSortDirection() {
		return sortDirection;
	}

	public TableOptions withSort(String column, SortDirection direction) {
		return new TableOptions(readOnly, column, direction);
	}

	public TableOptions withReadOnly(boolean readOnly) {
		// This goes through the constructor, so the already consistent sort is kept unchanged.
		return new TableOptions(readOnly, sortColumn, sortDirection);
	}
}
