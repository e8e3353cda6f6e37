package t3.utils.table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.FocusCellOwnerDrawHighlighter;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TableViewerFocusCellManager;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

import app.utils.docsview.FocusCellTableViewer;

/**
 * A table of rows and {@link DataTableColumn columns} whose cells can take the keyboard focus: the
 * selection is a set of rows plus the column of the focused cell.
 */
public class DataTable implements IndexMapper {

	private final FocusCellTableViewer viewer;
	private final TableViewerFocusCellManager focusCells;
	private final List<DataTableColumn> columns = new ArrayList<>();
	private final List<InputListener> inputListeners = new ArrayList<>();
	private final List<Runnable> selectionListeners = new ArrayList<>();
	/**
	 * These no-op defaults let the Resize and Move handlers call the listeners without a null
	 * check.
	 */
	private BiConsumer<DataTableColumn, Integer> resizeListener = (column, width) -> {
	};
	private Consumer<List<DataTableColumn>> moveListener = order -> {
	};
	private ColumnModel columnModel;
	private List rows = new ArrayList();
	/**
	 * True while the table is changed from code. The selection, focus, resize and move handlers
	 * skip their callbacks then, so those listeners see only user actions.
	 */
	private boolean building;

	public DataTable(Composite parent, int style) {
		// FULL_SELECTION is always added to the given style, so the whole row is selected and
		// highlighted.
		viewer = new FocusCellTableViewer(new Table(parent, style | SWT.FULL_SELECTION));
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		// The highlighter passed here is what reports focus moves to the input listeners.
		focusCells = new TableViewerFocusCellManager(viewer, new FocusHighlighter());
		viewer.setFocusCellManager(focusCells);
		ColumnViewerToolTipSupport.enableFor(viewer);
		Table table = viewer.getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		table.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// Iterates over a copy, so a listener may add listeners during the event without a
				// ConcurrentModificationException.
				for (InputListener listener : new ArrayList<>(inputListeners)) {
					listener.keyPressed(e);
				}
			}
		});
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				// A double click below the last row, or anywhere outside a row, is not passed on.
				if (table.getItem(new org.eclipse.swt.graphics.Point(e.x, e.y)) == null) {
					return;
				}
				for (InputListener listener : new ArrayList<>(inputListeners)) {
					listener.onMouseDown(e);
				}
			}
		});
		viewer.addSelectionChangedListener(e -> {
			// Selections set by setContent and setSelection are not reported. selectAll runs the
			// listeners itself.
			if (!building) {
				selectionListeners.forEach(Runnable::run);
			}
		});
	}

	/** Tells the input listeners when the focused cell moves. */
	private final class FocusHighlighter extends FocusCellOwnerDrawHighlighter {

		FocusHighlighter() {
			super(viewer);
		}

		@Override
		protected void focusCellChanged(ViewerCell newCell, ViewerCell oldCell) {
			// The base class draws the highlight first; listeners are then told only about
			// user-driven moves.
			super.focusCellChanged(newCell, oldCell);
			if (!building) {
				for (InputListener listener : new ArrayList<>(inputListeners)) {
					listener.onFocusChanged();
				}
			}
		}
	}

	public Table getControl() {
		return viewer.getTable();
	}

	public FocusCellTableViewer getViewer() {
		return viewer;
	}

	public void addInputListener(InputListener listener) {
		inputListeners.add(listener);
	}

	/** Runs when the selected rows change. */
	public void addSelectionListener(Runnable listener) {
		selectionListeners.add(listener);
	}

	/** Gets a column and its new width when the user resizes it. */
	public void setResizeListener(BiConsumer<DataTableColumn, Integer> listener) {
		this.resizeListener = listener;
	}

	/** Gets the columns in their new order when the user moves one. */
	public void setMoveListener(Consumer<List<DataTableColumn>> listener) {
		this.moveListener = listener;
	}

	/** The columns added to the table's own, which selections of this table report. */
	public void setColumnModel(ColumnModel columnModel) {
		this.columnModel = columnModel;
	}

	// ---- content ----

	/** Shows the columns and rows; the selected rows stay selected where they are still shown. */
	public void setContent(List<DataTableColumn> newColumns, List newRows) {
		// Taken before the rows and columns are replaced, since clearing the input and disposing
		// the columns drops it.
		SelectionResult selection = getSelection();
		Table table = viewer.getTable();
		building = true;
		// Redraw is off while the columns are rebuilt. The finally block turns it back on and
		// clears building even if building a column throws.
		table.setRedraw(false);
		try {
			// The old rows are removed before their columns are disposed.
			viewer.setInput(new ArrayList());
			for (TableColumn column : table.getColumns()) {
				column.dispose();
			}
			columns.clear();
			columns.addAll(newColumns);
			for (DataTableColumn column : newColumns) {
				createColumn(column);
			}
			// A copy, so later changes to the caller's list do not move the rows that the indexes
			// refer to.
			rows = new ArrayList(newRows);
			viewer.setInput(rows);
		} finally {
			table.setRedraw(true);
			building = false;
		}
		// Runs after building is cleared. setSelection suppresses listener calls itself, so a
		// rebuild never reports a selection change.
		setSelection(selection);
	}

	private void createColumn(DataTableColumn column) {
		TableViewerColumn viewerColumn = new TableViewerColumn(viewer, SWT.LEFT);
		TableColumn widget = viewerColumn.getColumn();
		widget.setText(column.getName());
		widget.setWidth(column.getWidth());
		widget.setMoveable(true);
		// The column object travels with the widget, so code holding only the TableColumn can get
		// its DataTableColumn.
		widget.setData(column);
		widget.addListener(SWT.Selection, e -> {
			if (column.getHeaderAction() != null) {
				column.getHeaderAction().execute();
			}
		});
		widget.addListener(SWT.Resize, e -> {
			// Widths set from code, or equal to the stored width, are not reported. This stops
			// setColumnWidth and rebuilds from echoing back to the resize listener.
			if (!building && widget.getWidth() != column.getWidth()) {
				column.setWidth(widget.getWidth());
				resizeListener.accept(column, widget.getWidth());
			}
		});
		widget.addListener(SWT.Move, e -> {
			if (!building) {
				// Reports the full new order, not just the moved column.
				moveListener.accept(getColumnsInDisplayOrder());
			}
		});
		viewerColumn.setLabelProvider(new CellLabels(column.getLabelProvider()));
	}

	/** Draws a cell from the column's {@link StyledLabelProvider}. */
	private static final class CellLabels extends StyledCellLabelProvider {

		private final StyledLabelProvider labels;

		CellLabels(StyledLabelProvider labels) {
			this.labels = labels;
		}

		@Override
		public void update(ViewerCell cell) {
			Object row = cell.getElement();
			StyledString text = labels.getStyledText(row);
			// Without styled text the plain text is used, and a null plain text shows as an empty
			// cell.
			if (text == null) {
				String plain = labels.getText(row);
				text = new StyledString(plain == null ? "" : plain);
			}
			cell.setText(text.getString());
			cell.setStyleRanges(text.getStyleRanges());
			cell.setImage(labels.getImage(row));
			cell.setForeground(labels.getForeground(row));
			cell.setBackground(labels.getBackground(row));
			cell.setFont(labels.getFont(row));
			super.update(cell);
		}

		@Override
		public String getToolTipText(Object element) {
			return labels.getToolTipText(element);
		}
	}

	/** The columns from left to right as the user arranged them. */
	public List<DataTableColumn> getColumnsInDisplayOrder() {
		// getColumnOrder lists creation indexes in display order. For example, [2, 0, 1] gives
		// columns 2, 0, then 1.
		List<DataTableColumn> ordered = new ArrayList<>();
		for (int index : viewer.getTable().getColumnOrder()) {
			ordered.add(columns.get(index));
		}
		return ordered;
	}

	public List<DataTableColumn> getColumns() {
		return new ArrayList<>(columns);
	}

	public List getRows() {
		return new ArrayList(rows);
	}

	public void refresh() {
		viewer.refresh(true);
	}

	public void refresh(Object row) {
		viewer.refresh(row, true);
	}

	/** Sets the width the column has on screen. */
	public void setColumnWidth(DataTableColumn column, int width) {
		// A column that is not in this table is ignored.
		int index = columns.indexOf(column);
		if (index >= 0) {
			column.setWidth(width);
			// building keeps the Resize handler from reporting a width set here.
			building = true;
			try {
				viewer.getTable().getColumn(index).setWidth(width);
			} finally {
				building = false;
			}
		}
	}

	// ---- selection ----

	/** The selected rows in table order, and the column of the focused cell. */
	public SelectionResult getSelection() {
		// Sorted by position in rows, so the result is in table order whatever order the viewer
		// returns.
		List selected = new ArrayList(((IStructuredSelection) viewer.getSelection()).toList());
		selected.sort((a, b) -> Integer.compare(rowIndexOf(a), rowIndexOf(b)));
		// Only the first focused column is kept; it is null when no cell of a selected row has the
		// focus.
		return new SelectionResult(selected, getSelectedColumns().stream().findFirst().orElse(null), columnModel);
	}

	/** The column of the focused cell, if a cell of a selected row has the focus. */
	public List<DataTableColumn> getSelectedColumns() {
		ViewerCell cell = focusCells.getFocusCell();
		// A focus cell out of column range, or left over after the selection was emptied, gives no
		// column.
		if (cell == null || cell.getColumnIndex() < 0 || cell.getColumnIndex() >= columns.size()
				|| viewer.getTable().getSelectionCount() == 0) {
			return List.of();
		}
		return List.of(columns.get(cell.getColumnIndex()));
	}

	/** Selects the rows that are still shown and focuses their first row's cell of the column. */
	public void setSelection(SelectionResult selection) {
		List shown = new ArrayList();
		for (Object row : selection.getRows()) {
			// Rows no longer shown are dropped. indexOf matches by equals, so an equal new row
			// object counts as still shown.
			if (rowIndexOf(row) >= 0) {
				shown.add(row);
			}
		}
		building = true;
		try {
			if (shown.isEmpty()) {
				viewer.setSelection(StructuredSelection.EMPTY);
				// The finally block still clears building on this early return.
				return;
			}
			int column = selection.getColumn().map(this::columnIndexOf).orElse(-1);
			if (column >= 0) {
				// The focus goes to the first still-shown row, in the saved column, before the
				// rows are selected.
				viewer.setFocusCell(rowIndexOf(shown.get(0)), column);
			}
			// true reveals the selection, scrolling it into view.
			viewer.setSelection(new StructuredSelection(shown), true);
		} finally {
			building = false;
		}
	}

	/** Moves the focus to the cell, selecting its row. */
	public void focusCell(int row, int column) {
		viewer.setFocusCell(row, column);
	}

	public void selectAll() {
		viewer.getTable().selectAll();
		// Table.selectAll sends no selection event, so the listeners are run here directly.
		selectionListeners.forEach(Runnable::run);
	}

	// ---- positions ----

	@Override
	public int columnIndexOf(DataTableColumn column) {
		// -1 when the column is not in the table.
		return columns.indexOf(column);
	}

	@Override
	public int rowIndexOf(Object row) {
		// -1 when no row equals it. With equal rows, the first one's position is returned.
		return rows.indexOf(row);
	}

	@Override
	public Optional<DataTableColumn> columnAt(int index) {
		return index >= 0 && index < columns.size() ? Optional.of(columns.get(index)) : Optional.empty();
	}

	@Override
	public Optional<Object> rowAt(int index) {
		return index >= 0 && index < rows.size() ? Optional.of(rows.get(index)) : Optional.empty();
	}

	/** The column positions from left to right as the user arranged them. */
	public List<Integer> getColumnOrder() {
		return Arrays.stream(viewer.getTable().getColumnOrder()).boxed().toList();
	}
}
