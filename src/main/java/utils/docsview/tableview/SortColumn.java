package utils.docsview.tableview;

/**
 * The kind of a table column; its name is stored with the column's saved state.
 */
public enum SortColumn {
	/** A field of the rows. */
	Data(true, true),
	/** The values of array elements that are not documents. */
	ArrayValue(false, true),
	/** The _id of the document a nested row belongs to. */
	DocumentId(true, false);

	/**
	 * Constant names are stored with saved column state, so renaming a constant stops saved state
	 * from matching.
	 */
	private final boolean idColumn;
	private final boolean dataColumn;

	/**
	 * Only Data has both flags. ArrayValue is not an id column, and DocumentId is not a data
	 * column.
	 */
	SortColumn(boolean idColumn, boolean dataColumn) {
		this.idColumn = idColumn;
		this.dataColumn = dataColumn;
	}

	/** Whether the column can show a document id: a field (_id) or the id of the row's document. */
	public boolean isIdColumn() {
		return idColumn;
	}

	/** Whether the cells hold values of the rows, which can be edited. */
	public boolean isDataColumn() {
		return dataColumn;
	}
}
