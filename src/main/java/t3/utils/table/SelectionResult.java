package t3.utils.table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * The selection of a table: the selected rows in table order, the column of the focused cell (none
 * when no cell has the focus), and the column model of the table the selection belongs to.
 */
public class SelectionResult {

	private final List<Object> rows;
	private final DataTableColumn column;
	private final ColumnModel columnModel;

	public SelectionResult(List rows, DataTableColumn column) {
		this(rows, column, null);
	}

	public SelectionResult(List rows, DataTableColumn column, ColumnModel columnModel) {
		// The list is copied and wrapped as unmodifiable, so later changes to the passed list do
		// not alter the selection.
		this.rows = Collections.unmodifiableList(new ArrayList<Object>(rows));
		this.column = column;
		this.columnModel = columnModel;
	}

	public static SelectionResult empty() {
		// No rows, no focused column and no column model.
		return new SelectionResult(List.of(), null);
	}

	public List<Object> getRows() {
		return rows;
	}

	public Optional<DataTableColumn> getColumn() {
		return Optional.ofNullable(column);
	}

	/** The columns the table adds to those of its rows; none for a selection made without a table. */
	public ColumnModel getColumnModel() {
		// Never returns null. Without a model, each call returns a new empty list.
		return columnModel != null ? columnModel : () -> new ArrayList<>();
	}

	public boolean isEmpty() {
		return rows.isEmpty();
	}

	/** The same rows with another column focused. */
	public SelectionResult withColumn(DataTableColumn column) {
		// Keeps the rows and column model. A null column leaves no column focused.
		return new SelectionResult(rows, column, columnModel);
	}
}
