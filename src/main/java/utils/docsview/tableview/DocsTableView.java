package utils.docsview.tableview;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Menu;

import app.utils.DocsOptions;
import app.utils.docsview.CollectionFeature;
import app.utils.docsview.CollectionFeatures;
import app.utils.docsview.CommandHandler;
import app.utils.docsview.DocsTableViewState;
import app.utils.docsview.SortOrder;
import app.utils.docsview.TableResultsView;
import app.utils.docsview.ValueDisplayMode;
import t3.utils.document.DocumentAttribute;
import t3.utils.document.DocumentContainer;
import t3.utils.document.DocumentElement;
import t3.utils.document.DocumentNode;
import t3.utils.document.FieldType;
import t3.utils.shortcuts.ShortcutTable;
import t3.utils.swt.SwtUtils;
import t3.utils.table.ColumnModel;
import t3.utils.table.DataTableColumn;
import t3.utils.table.DataTable;
import t3.utils.table.SelectionResult;

/**
 * Shows one level of the table view ({@link DocsTableNode}): a row per document, embedded document
 * or array element and a column per field. A cell can take the focus; its column is the selected
 * column. Column widths, hidden columns, the order the user gave the columns and which embedded
 * documents show their fields are kept in the shared view state.
 */
public class DocsTableView extends org.eclipse.swt.widgets.Composite implements MenuItemHandle, ColumnModel {

	/** Width of a hidden column: enough to find it again. */
	private static final int HIDDEN_WIDTH = 16;

	final TableResultsView viewModel;
	final DocsTableViewState viewState;
	final CommandHandler controller;
	final DocsOptions valueFormatter;
	final boolean hideFieldTypes;
	final boolean includeRowId;
	final boolean useClasses;
	final boolean codePathed;
	final Supplier<ValueDisplayMode> fieldsProvider;
	final Supplier<SortOrder> sortProvider;
	final Supplier<DocumentContainer> documents;
	final DataTable table;
	final ShortcutTable shortcutTable;

	DocsTableNode tableModel;
	private final Map<DataTableColumn, DocsTableColumn> columnsByWidget = new HashMap<>();
	private boolean focusOnShow;
	private Runnable rowListener = () -> {
	};

	public DocsTableView(TableResultsView owner, DocsTableNode root, DocsTableViewState sharedContext,
			CommandHandler controller, DocsOptions options, boolean codeTypes, boolean includeRowId, boolean useClasses,
			Supplier<ValueDisplayMode> fieldsProvider, Supplier<SortOrder> sortProvider, boolean codePathed,
			Supplier<DocumentContainer> documents) {
		super(owner, SWT.NONE);
		this.viewModel = owner;
		this.viewState = sharedContext;
		this.controller = controller;
		this.valueFormatter = options;
		this.hideFieldTypes = codeTypes;
		this.includeRowId = includeRowId;
		this.useClasses = useClasses;
		this.codePathed = codePathed;
		this.fieldsProvider = fieldsProvider;
		this.sortProvider = sortProvider;
		this.documents = documents;
		setLayout(new FillLayout());
		table = new DataTable(this, SWT.MULTI | SWT.BORDER);
		table.getControl().setData("@@_3T_COMPONENT_ID_@@", "COLLECTION_VIEW_RESULTS_TABLE_VIEW_TABLE");
		table.setColumnModel(this);
		shortcutTable = ViewMenuBuilder.buildMenu(this);
		table.addInputListener(new ShortcutKeyListener(this));
		// Reads the field on each selection, so a listener set later takes effect.
		table.addSelectionListener(() -> rowListener.run());
		table.setResizeListener(this::onColumnResized);
		table.setMoveListener(this::onColumnsMoved);
		addDisposeListener(new DisposeHandler(this));
		// Runs last: it needs the table, and the constructor sets no tableModel before it, which
		// accepts relies on.
		show(root);
	}

	// ---- the level shown ----

	/** Whether the view can show the level (a level at the same path); it then shows it. */
	public boolean accepts(DocsTableNode root) {
		// The same level means the same path and the same results object, compared by identity.
		if (isDisposed() || !root.getLevelPath().equals(tableModel.getLevelPath())
				|| root.getParentObject() != tableModel.getParentObject()) {
			return false;
		}
		show(root);
		return true;
	}

	/** Shows the level, keeping the selected rows and column where they are still there. */
	public void show(DocsTableNode root) {
		// applyViewState rebuilds the columns on the given level itself and returns it.
		tableModel = root.applyViewState(viewState);
		List<DataTableColumn> widgets = new ArrayList<>();
		// The widgets are new, so the map is rebuilt. Old keys would no longer resolve.
		columnsByWidget.clear();
		for (DocsTableColumn column : tableModel.getColumns()) {
			DataTableColumn widget = new DataTableColumn(column.getName(), new CellLabelProvider(this, column, viewState),
					widthOf(column));
			widget.setHeaderAction(new SortToggleAction(this, widget, column, viewState));
			columnsByWidget.put(widget, column);
			widgets.add(widget);
		}
		// Read before setContent replaces the content. The rows are reused as given: since rows
		// compare by node identity, a selected row stays selected when the new level shows the
		// same node.
		SelectionResult selection = table.getSelection();
		Optional<String> selectedColumn = selection.getColumn().map(DataTableColumn::getName);
		table.setContent(widgets, tableModel.getSortedRows());
		// Widgets are new, so the selected column is found again by name. Without a match, no
		// column is selected.
		DataTableColumn column = selectedColumn.flatMap(name -> widgets.stream().filter(w -> w.getName().equals(name)).findFirst())
				.orElse(null);
		table.setSelection(new SelectionResult(selection.getRows(), column, this));
	}

	private int widthOf(DocsTableColumn column) {
		// A hidden column always gets the fixed scaled width, whatever width is saved.
		if (viewState.isColumnHidden(column)) {
			return SwtUtils.scale(HIDDEN_WIDTH);
		}
		int width = viewState.getColumnWidth(column);
		// Only a width still at the default is doubled in full-values mode. For example, a default
		// of 120 shows as 240, while a width the user set is kept.
		if (fieldsProvider.get() == ValueDisplayMode.FULL_VALUES && width == viewState.defaultColumnWidth) {
			return width * 2;
		}
		return width;
	}

	/** Builds the columns again (after the view state changed) and shows the rows again. */
	public void refresh() {
		show(tableModel.rebuild());
	}

	/** Shows the values again, as they are now. */
	public void refreshCells() {
		table.refresh();
	}

	public DocsTableNode getModel() {
		return tableModel;
	}

	public void setFocusOnShow(boolean focusOnShow) {
		this.focusOnShow = focusOnShow;
	}

	public void setRowListener(Runnable rowListener) {
		// A null listener becomes a no-op, so selection and focus changes can run it unchecked.
		this.rowListener = rowListener == null ? () -> {
		} : rowListener;
	}

	public void setTableMenu(Menu menu) {
		table.getControl().setMenu(menu);
	}

	public void addTableFocusListener(FocusListener listener) {
		table.getControl().addFocusListener(listener);
	}

	@Override
	public boolean setFocus() {
		// A disposed control is not asked and gives false.
		return !table.getControl().isDisposed() && table.getControl().setFocus();
	}

	// ---- columns ----

	/** The columns added to the ones the rows bring; shared by all levels of the view. */
	@Override
	public List<FieldColumn> getColumns() {
		return viewModel.getColumnSpecs();
	}

	/** Adds a column for a field none of the rows has yet. */
	public void addColumn(FieldColumn column) {
		// The list is shared by all levels. A column is added only once.
		if (!viewModel.getColumnSpecs().contains(column)) {
			viewModel.getColumnSpecs().add(column);
		}
		// Only the top level builds columns from the specs, so only it refreshes.
		if (tableModel != null && !tableModel.getParentNode().isPresent()) {
			refresh();
		}
	}

	/** The column of a widget column of the table. */
	DocsTableColumn columnOf(DataTableColumn widget) {
		return columnsByWidget.get(widget);
	}

	private void onColumnResized(DataTableColumn widget, int width) {
		DocsTableColumn column = columnOf(widget);
		// A hidden column's resize is not saved, so its narrow width never replaces the saved one.
		if (column != null && !viewState.isColumnHidden(column)) {
			viewState.setColumnWidth(column, width);
			viewModel.saveViewState();
		}
	}

	private void onColumnsMoved(List<DataTableColumn> order) {
		Map<String, Integer> indexes = new HashMap<>(viewState.getColumnIndexes());
		for (int i = 0; i < order.size(); i++) {
			DocsTableColumn column = columnOf(order.get(i));
			if (column != null) {
				// Same key that buildColumns looks up for Custom order. The index is the widget
				// position, counting the id and value columns.
				indexes.put(column.getViewPath().withoutTypes().toStringFrom(null), i);
				viewState.setColumnWidth(column, viewState.getColumnWidth(column));
			}
		}
		viewState.applyColumnIndexes(indexes);
		// Moving switches to Custom order, so the saved indexes decide the column order from now
		// on.
		viewState.setKeyOrder(SortOrder.Custom);
		viewModel.saveViewState();
	}

	/** Shows a hidden column again. */
	void revealColumn(DataTableColumn widget, DocsTableColumn column) {
		viewState.showColumn(column);
		viewModel.saveViewState();
		table.setColumnWidth(widget, viewState.getColumnWidth(column));
		table.refresh();
	}

	/** Hides the selected column (its cells go blank and it narrows), or shows it again. */
	public void toggleColumn() {
		Optional<DataTableColumn> widget = selectedWidget();
		if (widget.isEmpty()) {
			return;
		}
		DocsTableColumn column = columnOf(widget.get());
		if (viewState.isColumnHidden(column)) {
			revealColumn(widget.get(), column);
			return;
		}
		// Hidden first: if narrowing reaches onColumnResized, it sees the column hidden and keeps
		// the saved width.
		viewState.hideColumn(column);
		viewModel.saveViewState();
		table.setColumnWidth(widget.get(), SwtUtils.scale(HIDDEN_WIDTH));
		table.refresh();
	}

	/**
	 * Shows the fields of the selected column's embedded documents as columns of their own, or, for
	 * a column of such a field, shows the embedded documents as one column again.
	 */
	public void toggleEmbeddedFields() {
		Optional<DocsTableColumn> column = getSelectedColumn();
		if (column.isEmpty() || column.get().getSortColumn() != SortColumn.Data) {
			return;
		}
		if (column.get().isNested()) {
			DocsTableColumn parent = tableModel.columnFor(column.get().getFieldPath().getParent());
			viewState.setExpandEmbeddedFields(tableModel, parent, false);
		} else if (((FieldPathColumn) column.get()).hasContainers()) {
			viewState.setExpandEmbeddedFields(tableModel, column.get(), true);
		} else {
			// Nothing to toggle: no save and no refresh.
			return;
		}
		viewModel.saveViewState();
		refresh();
	}

	// ---- levels ----

	/**
	 * Shows the level below: the values of the selected column (or, for a cell, of the selected
	 * value) as rows of their own.
	 */
	public void stepInto(boolean cell) {
		Optional<DocsTableColumn> column = getSelectedColumn();
		if (column.isEmpty()) {
			return;
		}
		DocsTableNode next = tableModel;
		// For a cell, its own value is tried first. A non-container falls back to the whole
		// column.
		if (cell) {
			next = tableModel.getTableFor(getSelectedNode());
		}
		// Levels return themselves when there is nothing below, so identity means no step.
		if (next == tableModel) {
			FieldType type = containerTypeOf(column.get());
			if (type != null) {
				next = tableModel.getEmbeddedTable(column.get(), type);
			}
		}
		if (next != tableModel) {
			viewModel.stepInto(next);
		}
	}

	/** The container type (OBJECT or ARRAY) of the selected cell, else the one most cells of the column have. */
	private FieldType containerTypeOf(DocsTableColumn column) {
		DocumentNode cell = getSelectedNode();
		if (cell != null && DocsTableNode.isContainer(cell)) {
			return cell.getFieldType();
		}
		int objects = 0;
		int arrays = 0;
		for (ColumnRef row : tableModel.getColumnRefs()) {
			DocumentNode value = column.findDocument(row).orElse(null);
			// Arrays are counted before documents.
			if (value instanceof DocumentElement) {
				arrays++;
			} else if (value != null && DocsTableNode.isDocument(value)) {
				objects++;
			}
		}
		if (objects == 0 && arrays == 0) {
			return null;
		}
		// A tie goes to OBJECT. For example, 3 objects and 3 arrays give OBJECT.
		return objects >= arrays ? FieldType.OBJECT : FieldType.ARRAY;
	}

	public void stepOut() {
		viewModel.stepOut();
	}

	// ---- selection ----

	private Optional<DataTableColumn> selectedWidget() {
		return table.getSelection().getColumn();
	}

	public SelectionResult getTableSelection() {
		return table.getSelection();
	}

	/** The selected rows, in table order. */
	public List<ColumnRef> getSelectedRows() {
		List<ColumnRef> rows = new ArrayList<>();
		for (Object row : table.getSelection().getRows()) {
			rows.add((ColumnRef) row);
		}
		return rows;
	}

	/** The column of the focused cell. */
	public Optional<DocsTableColumn> getSelectedColumn() {
		return selectedWidget().map(this::columnOf);
	}

	/** The value in the focused cell of the first selected row, or null (also for an empty cell). */
	public DocumentNode getSelectedNode() {
		List<ColumnRef> rows = getSelectedRows();
		Optional<DocsTableColumn> column = getSelectedColumn();
		if (rows.isEmpty() || column.isEmpty()) {
			return null;
		}
		return column.get().findDocument(rows.get(0)).orElse(null);
	}

	/** The node the first selected row shows. */
	public DocumentNode getSelectedDocumentNode() {
		List<ColumnRef> rows = getSelectedRows();
		return rows.isEmpty() ? null : rows.get(0).getNode();
	}

	/**
	 * The selected values: with a field's cell focused, the values of that column in the selected
	 * rows; otherwise the nodes of the selected rows.
	 */
	public List getSelectedItems() {
		List<ColumnRef> rows = getSelectedRows();
		Optional<DocsTableColumn> column = getSelectedColumn();
		List result = new ArrayList();
		// With the id column focused, the row nodes are returned.
		if (column.isPresent() && column.get().getSortColumn() != SortColumn.DocumentId) {
			for (ColumnRef row : rows) {
				column.get().findDocument(row).ifPresent(result::add);
			}
			// One selected row with an empty cell falls back to the row's node. Several rows with
			// empty cells give an empty list.
			if (!result.isEmpty() || rows.size() != 1) {
				return result;
			}
		}
		for (ColumnRef row : rows) {
			result.add(row.getNode());
		}
		return result;
	}

	/** Selects the row of the node (and the cell of the node's column when it is a value of a row). */
	public void selectNode(DocumentNode node) {
		ColumnRef row = tableModel.rowOf(node);
		if (row == null) {
			table.setSelection(SelectionResult.empty());
			return;
		}
		DataTableColumn cell = null;
		// A node that is a row itself selects no cell. Otherwise the column whose cell holds the
		// node is taken; with several matches, the last in map order wins.
		if (row.getNode() != node) {
			for (Map.Entry<DataTableColumn, DocsTableColumn> entry : columnsByWidget.entrySet()) {
				if (entry.getValue().findDocument(row).orElse(null) == node) {
					cell = entry.getKey();
				}
			}
		}
		table.setSelection(new SelectionResult(List.of(row), cell, this));
	}

	public void selectAll() {
		table.selectAll();
	}

	void navigateToFirstRow() {
		// A negative column index is clamped to the first column.
		table.focusCell(0, Math.max(0, currentColumnIndex()));
	}

	void navigateToLastRow() {
		table.focusCell(table.getRows().size() - 1, Math.max(0, currentColumnIndex()));
	}

	void navigateToFirstColumn() {
		// Uses the display order, so the leftmost shown column is focused even after columns were
		// moved.
		table.focusCell(Math.max(0, currentRowIndex()), table.getColumnOrder().isEmpty() ? 0 : table.getColumnOrder().get(0));
	}

	void navigateToLastColumn() {
		List<Integer> order = table.getColumnOrder();
		table.focusCell(Math.max(0, currentRowIndex()), order.isEmpty() ? 0 : order.get(order.size() - 1));
	}

	private int currentColumnIndex() {
		return selectedWidget().map(table::columnIndexOf).orElse(0);
	}

	private int currentRowIndex() {
		List<ColumnRef> rows = getSelectedRows();
		return rows.isEmpty() ? 0 : table.rowIndexOf(rows.get(0));
	}

	// ---- actions ----

	/** What the selection allows, as the documents views' menus ask it. */
	public CollectionFeatures getSelectionState() {
		CollectionFeatures features = viewModel.featuresOf(getSelectedItems());
		Optional<DocsTableColumn> column = getSelectedColumn();
		DocumentNode cell = getSelectedNode();
		List<ColumnRef> rows = getSelectedRows();
		boolean topLevel = !tableModel.getParentNode().isPresent();
		features.setStepOut(!topLevel);
		if (column.isPresent()) {
			features.setStepInto(column.get() instanceof FieldPathColumn field && field.hasContainers());
			// Stepping into a single value needs exactly one row and a container cell.
			features.setStepIntoIndividually(rows.size() == 1 && cell != null && DocsTableNode.isContainer(cell));
			if (column.get().getSortColumn() == SortColumn.Data) {
				if (column.get().isNested()) {
					features.setEmbeddedMode(CollectionFeature.COLLECTION_HIDE_EMBEDDED_FIELDS);
				} else if (((FieldPathColumn) column.get()).hasContainers()) {
					features.setEmbeddedMode(CollectionFeature.COLLECTION_SHOW_EMBEDDED_FIELDS);
				}
				// A new value can be added only to one empty cell at the top level.
				boolean emptyCell = rows.size() == 1 && cell == null && topLevel;
				features.setAddNewValue(emptyCell && !column.get().isReadOnly());
			}
			// Overrides what featuresOf allowed.
			if (column.get().getSortColumn() == SortColumn.DocumentId || column.get().isReadOnly()) {
				features.setEditValue(false);
				features.setRenameKey(false);
				features.setRemoveField(false);
			}
		}
		// Documents can be deleted only when every selected row is a top-level document. No
		// selection allows none.
		boolean documents = !rows.isEmpty() && rows.stream().allMatch(r -> r.getNode() instanceof DocumentAttribute);
		features.setCopyDocumentCsv(rows.size() == 1);
		features.setCopyMultipleDocumentsCsv(rows.size() > 1);
		features.setAddColumn(topLevel);
		// Allowed only at the top level, and only where featuresOf already allowed it.
		features.setAddDocument(topLevel && features.isAddDocument());
		features.setPasteDocument(topLevel && features.isPasteDocument());
		if (!documents) {
			features.setDeleteDocument(false);
		}
		return features;
	}

	/** What the table's shortcuts may do for the selection. */
	TableActionState getActionState() {
		return new TableActionState(getSelectionState(), getSelectedColumn(), getSelectedRows());
	}

	/** Runs the table's shortcuts. */
	CommandHandler getActions() {
		return controller;
	}

	boolean handleShortcut(int keyCode, int stateMask) {
		return shortcutTable.handle(keyCode, stateMask);
	}

	void handleFocusChange() {
		rowListener.run();
	}

	void onDisposed() {
		// The view state is saved once more when the view goes away.
		viewModel.saveViewState();
	}
}
