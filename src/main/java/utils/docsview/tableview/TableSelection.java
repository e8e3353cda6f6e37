package utils.docsview.tableview;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import t3.utils.table.SelectionResult;

/**
 * A selection of the table view: the selected rows of the level shown, its columns and the column
 * of the focused cell.
 */
public final class TableSelection {

	private final DocsTableView view;
	private final SelectionResult result;

	TableSelection(DocsTableView view, SelectionResult result) {
		this.view = view;
		this.result = result;
	}

	public SelectionResult getResult() {
		return result;
	}

	/** The selected rows, in table order. */
	public List<ColumnRef> getRows() {
		List<ColumnRef> rows = new ArrayList<>();
		// Every row of the result is cast to ColumnRef, so the result must hold only such rows.
		for (Object row : result.getRows()) {
			rows.add((ColumnRef) row);
		}
		return rows;
	}

	/** The columns of the level that are not hidden, in the order they are shown. */
	public List<DocsTableColumn> getColumns() {
		List<DocsTableColumn> columns = new ArrayList<>();
		// Widgets without a column and hidden columns are skipped, so the list can be shorter than
		// the table's columns.
		for (var widget : view.table.getColumnsInDisplayOrder()) {
			DocsTableColumn column = view.columnOf(widget);
			if (column != null && !view.viewState.isColumnHidden(column)) {
				columns.add(column);
			}
		}
		return columns;
	}

	/** The column of the focused cell. */
	public Optional<DocsTableColumn> getColumn() {
		return result.getColumn().map(view::columnOf);
	}

	/** The text of the cell as the table shows it. */
	public String getText(ColumnRef row, DocsTableColumn column) {
		// A cell with no value gives an empty string, never null.
		return column.findDocument(row).map(view.valueFormatter::format).orElse("");
	}

	public static Optional<TableSelection> of(DocsTableView view) {
		SelectionResult result = view.getTableSelection();
		// An empty table selection yields no TableSelection, so every instance holds a non-empty
		// result.
		return result.isEmpty() ? Optional.empty() : Optional.of(new TableSelection(view, result));
	}
}
