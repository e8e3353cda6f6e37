package app.utils.docsview;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.bson.Document;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

import app.utils.DocsOptions;
import app.utils.DocumentMessages;
import t3.utils.document.DocumentAttribute;
import t3.utils.document.DocumentContainer;
import t3.utils.document.DocumentElement;
import t3.utils.document.DocumentNode;
import t3.utils.document.FieldType;
import t3.utils.document.MessageNode;
import t3.utils.gui.ActiveView;
import t3.utils.gui.SearchBar;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;

/**
 * The table view of a documents view: one row per document and one column per field. The columns
 * are the fields of the shown documents in the order they first appear; an embedded object's
 * column can be expanded into columns of its fields. A cell is selected with its row; the column
 * of the last click is the selected column.
 */
public class TableResultsView extends Composite implements ActiveView, DocsViewModel {

	private static final int MAX_CELL_TEXT = 256;

	final DocsQueryType viewContext;
	final CommandHandler controller;
	final DocsOptions formatter;
	final boolean codeTypes;
	final boolean includeRowId;
	final boolean useClasses;
	final boolean codePathed;

	private final FindBar searchBar;
	private final TableViewer viewer;
	/** The table widget. */
	final Table control;
	private final Menu menu;

	private DocumentContainer documents;
	private ReadOnlyStatus readOnlyStatus;
	private final List<Column> columns = new ArrayList<>();
	/** Columns the user added that no document has a value for yet. */
	private final List<Column> addedColumns = new ArrayList<>();
	/** Paths of the object columns shown expanded into their fields. */
	private final Set<ViewLevelPath> expanded = new LinkedHashSet<>();
	private int selectedColumn = -1;
	private boolean editable = true;
	private boolean columnsVisible = true;
	private boolean typeIconsVisible;
	private boolean typeColors = true;
	private boolean persistViewType = true;
	private boolean autoExpand = true;
	private SortOrder order;
	private ValueDisplayMode displayMode;
	private Document rememberedQuery;
	private String textFilter;

	public TableResultsView(Composite parent, DocsQueryType viewContext, CommandHandler controller,
			DocsOptions formatter, boolean codeTypes, boolean includeRowId, boolean useClasses, boolean codePathed) {
		super(parent, SWT.NONE);
		this.viewContext = viewContext;
		this.controller = controller;
		this.formatter = formatter;
		this.codeTypes = codeTypes;
		this.includeRowId = includeRowId;
		this.useClasses = useClasses;
		this.codePathed = codePathed;
		this.typeIconsVisible = t3.utils.settings.AiSettingsChecker.getInstance().isTypeIconsEnabled();
		this.displayMode = t3.utils.settings.AiSettingsChecker.getInstance().getDisplaySettings();

		setLayout(GridLayoutBuilder.create().columns(1).margins(0, 0).spacing(0, 0).build());
		searchBar = new FindBar(this, this::find);
		searchBar.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.CENTER).grab(true, false).exclude(true).build());
		searchBar.setVisible(false);

		viewer = new TableViewer(this, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER | SWT.VIRTUAL);
		control = viewer.getTable();
		control.setHeaderVisible(true);
		control.setLinesVisible(true);
		control.setLayoutData(GridDataBuilder.create().fill(true, true).build());
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		ColumnViewerToolTipSupport.enableFor(viewer);
		viewer.addSelectionChangedListener(e -> controller.updateSelectionInfo());
		control.addListener(SWT.MouseDown, e -> selectedColumn = columnAt(new Point(e.x, e.y)));
		control.addListener(SWT.MouseDoubleClick, e -> {
			int column = columnAt(new Point(e.x, e.y));
			if (column >= 0 && editable) {
				selectedColumn = column;
				if (getSelectedNode() == null) {
					controller.addNewValue();
				} else {
					controller.editValue();
				}
			}
		});
		menu = new Menu(control);
		control.setMenu(menu);
	}

	private int columnAt(Point point) {
		TableItem item = control.getItem(point);
		if (item == null) {
			return selectedColumn;
		}
		for (int i = 0; i < control.getColumnCount(); i++) {
			if (item.getBounds(i).contains(point)) {
				return i;
			}
		}
		return -1;
	}

	// ---- columns ----

	/** One column of the table: the field at a path of the row's document. */
	public final class Column {

		private final ViewLevelPath path;
		private FieldType fieldType;

		Column(ViewLevelPath path, FieldType fieldType) {
			this.path = path;
			this.fieldType = fieldType;
		}

		public ViewLevelPath getPath() {
			return path;
		}

		/** The dotted path of the column's field, as "size.h". */
		public String getName() {
			return path.toStringFrom(null);
		}

		/** The type most values of the column have; STRING for an empty column. */
		public FieldType getFieldType() {
			return fieldType == null ? FieldType.STRING : fieldType;
		}

		/** The cell of the row: the field at the column's path, or null. */
		public DocumentNode cellOf(Object row) {
			if (!(row instanceof DocumentNode)) {
				return null;
			}
			DocumentNode node = (DocumentNode) row;
			for (Object element : path.getElements()) {
				if (node == null) {
					return null;
				}
				node = node.getChild(((PathElement) element).getName());
			}
			return node;
		}

		boolean isObject() {
			return fieldType == FieldType.OBJECT;
		}
	}

	private void rebuildColumns() {
		columns.clear();
		Set<String> seen = new LinkedHashSet<>();
		List rows = rows();
		for (Object row : rows) {
			if (row instanceof DocumentNode) {
				collectColumns((DocumentNode) row, ViewLevelPath.root(), seen);
			}
		}
		for (Column added : addedColumns) {
			if (seen.add(added.getName())) {
				columns.add(added);
			}
		}
		if (order == SortOrder.Alphabetical) {
			columns.sort(Comparator.comparing(c -> c.getName().toLowerCase()));
		}
		for (TableColumn column : control.getColumns()) {
			column.dispose();
		}
		for (Column column : columns) {
			createColumn(column);
		}
		if (selectedColumn >= columns.size()) {
			selectedColumn = columns.isEmpty() ? -1 : columns.size() - 1;
		}
	}

	private void collectColumns(DocumentNode node, ViewLevelPath parent, Set<String> seen) {
		for (DocumentNode child : node.getChildren()) {
			ViewLevelPath path = ViewLevelPath.child(parent, child.getName());
			if (child.getFieldType() == FieldType.OBJECT && (expanded.contains(path) || autoExpandAll)) {
				collectColumns(child, path, seen);
			} else if (seen.add(path.toStringFrom(null))) {
				columns.add(new Column(path, child.getFieldType()));
			}
		}
	}

	private boolean autoExpandAll = false;

	private void createColumn(Column column) {
		TableViewerColumn viewerColumn = new TableViewerColumn(viewer, SWT.LEFT);
		viewerColumn.getColumn().setText(column.getName());
		viewerColumn.getColumn().setWidth(columnsVisible ? SwtUtils.scale(displayMode == ValueDisplayMode.FULL_VALUES ? 240 : 140) : 0);
		viewerColumn.getColumn().setMoveable(true);
		viewerColumn.getColumn().addListener(SWT.Selection, e -> sortBy(column));
		viewerColumn.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				DocumentNode cell = column.cellOf(element);
				if (cell == null) {
					return "";
				}
				if (cell instanceof DocumentElement) {
					return "[ " + DocumentMessages.count(cell.getChildCount(), "element") + " ]";
				}
				if (cell instanceof MessageNode) {
					return "{ " + DocumentMessages.count(cell.getChildCount(), "field") + " }";
				}
				return DocumentMessages.truncate(formatter.format(cell), MAX_CELL_TEXT);
			}

			@Override
			public Image getImage(Object element) {
				DocumentNode cell = column.cellOf(element);
				return cell == null || !typeIconsVisible ? null : FieldTypeLabelProvider.getImage(cell.getFieldType());
			}

			@Override
			public Color getBackground(Object element) {
				DocumentNode cell = column.cellOf(element);
				return cell != null && cell.isMarked() ? t3.utils.gui.ColorUtils.getHighlightBackground() : null;
			}

			@Override
			public String getToolTipText(Object element) {
				DocumentNode cell = column.cellOf(element);
				return cell == null ? null : cell.getPath() + " (" + cell.getFieldType().getDescription() + ")";
			}
		});
	}

	private void sortBy(Column column) {
		if (documents == null) {
			return;
		}
		List rows = new ArrayList(rows());
		rows.sort((a, b) -> {
			DocumentNode x = column.cellOf(a);
			DocumentNode y = column.cellOf(b);
			String sx = x == null ? "" : formatter.format(x);
			String sy = y == null ? "" : formatter.format(y);
			return sx.compareToIgnoreCase(sy);
		});
		viewer.setInput(rows);
	}

	public List<Column> getColumns() {
		return columns;
	}

	/** Adds an empty column for a field no shown document has yet. */
	public void addColumn(String name, FieldType type) {
		Column column = new Column(ViewLevelPath.child(ViewLevelPath.root(), name), type);
		addedColumns.add(column);
		refresh();
		selectedColumn = columns.indexOf(column);
	}

	/** Drops an added column once its field exists. */
	public void removeAddedColumn(String name) {
		addedColumns.removeIf(c -> c.getName().equals(name));
	}

	public Optional<Column> getSelectedColumn() {
		return selectedColumn >= 0 && selectedColumn < columns.size() ? Optional.of(columns.get(selectedColumn))
				: Optional.empty();
	}

	public void setColumnsVisible(boolean visible) {
		this.columnsVisible = visible;
		refresh();
	}

	/** Shows the selected object column as the columns of its fields, or folds it back. */
	public void toggleEmbeddedFields() {
		getSelectedColumn().ifPresent(column -> {
			if (column.isObject()) {
				expanded.add(column.getPath());
			} else if (column.getPath().hasParent() && column.getPath().getParent().size() > 0) {
				expanded.remove(column.getPath().getParent());
			}
			refresh();
		});
	}

	public void collapseEmbeddedFields() {
		getSelectedColumn().ifPresent(column -> {
			ViewLevelPath parent = column.getPath().getParent();
			if (parent != null) {
				expanded.remove(parent);
			}
			refresh();
		});
	}

	public void expandAllFields() {
		autoExpandAll = true;
		refresh();
	}

	public void collapseAllFields() {
		autoExpandAll = false;
		expanded.clear();
		refresh();
	}

	public void expandAllRows() {
		expandAllFields();
	}

	public void collapseAllRows() {
		collapseAllFields();
	}

	public void setAutoExpand(boolean autoExpand) {
		this.autoExpand = autoExpand;
	}

	// ---- content ----

	private List rows() {
		if (documents == null) {
			return new ArrayList();
		}
		List rows = new ArrayList();
		for (Object item : documents.getDocuments()) {
			if (item instanceof t3.utils.document.RootNode root && root.getContent() instanceof DocumentElement array) {
				rows.addAll(array.getElements());
			} else if (textFilter == null || textFilter.isEmpty()
					|| (item instanceof DocumentNode node && containsText(node, textFilter))) {
				rows.add(item);
			}
		}
		return rows;
	}

	private static boolean containsText(DocumentNode node, String text) {
		if (node.getChildren().isEmpty()) {
			return node.containsText(text, false);
		}
		for (DocumentNode child : node.getChildren()) {
			if (containsText(child, text)) {
				return true;
			}
		}
		return false;
	}

	public void setDocuments(DocumentContainer container) {
		this.documents = container;
		this.readOnlyStatus = null;
		refresh();
	}

	@Override
	public void setData(DocumentContainer data) {
		setDocuments(data);
	}

	/** Shows only the status of the results (for example why they are read-only), no rows. */
	public void setReadOnlyStatus(ReadOnlyStatus status) {
		this.readOnlyStatus = status;
		this.documents = null;
		refresh();
	}

	public ReadOnlyStatus getReadOnlyStatus() {
		return readOnlyStatus;
	}

	public void refresh() {
		control.setRedraw(false);
		try {
			rebuildColumns();
			viewer.setInput(rows());
		} finally {
			control.setRedraw(true);
		}
	}

	public void refreshView() {
		refresh();
	}

	public void refreshColors() {
		viewer.refresh(true);
	}

	public void setColorDefinitions(Object definitions) {
		refreshColors();
	}

	public void setTypeIconsVisible(boolean visible) {
		this.typeIconsVisible = visible;
		viewer.refresh(true);
	}

	public void setTypeColors(boolean colors) {
		this.typeColors = colors;
		viewer.refresh(true);
	}

	public void setDisplayMode(ValueDisplayMode mode) {
		this.displayMode = mode;
	}

	public void reloadDocument(DocumentAttribute document) {
		refresh();
	}

	public void refreshItem(DocumentNode node) {
		DocumentAttribute document = node.getDocument();
		viewer.refresh(document == null ? node : document, true);
	}

	public void applyItemUpdate(DocumentNode node, ChangeKind kind) {
		refresh();
	}

	public void refreshDocument(DocumentAttribute document) {
		refresh();
	}

	public void updateSelection(DocumentNode document) {
		selectItem(document);
	}

	/** Keeps the filter of the query the rows came from. */
	public void rememberQuery(Document filter) {
		this.rememberedQuery = filter;
	}

	public Document getRememberedQuery() {
		return rememberedQuery;
	}

	public void setTextFilter(String textFilter) {
		this.textFilter = textFilter;
		refresh();
	}

	public void setPersistViewType(boolean persistViewType) {
		this.persistViewType = persistViewType;
	}

	/** Shows the rows again as they were laid out. */
	public void restoreState() {
		refresh();
	}

	// ---- key order ----

	@Override
	public SortOrder getFilterMode() {
		return order == null ? SortOrder.getGlobal() : order;
	}

	@Override
	public void setFilterMode(SortOrder mode) {
		applyFilter(mode);
	}

	@Override
	public boolean isFiltering() {
		return order != null;
	}

	@Override
	public void applyFilter(SortOrder mode) {
		this.order = mode;
		refresh();
	}

	public SortOrder getSortOrder() {
		return getFilterMode();
	}

	public boolean isDefaultOrder() {
		return !isFiltering();
	}

	// ---- selection ----

	private List<Object> selectedRows() {
		return ((IStructuredSelection) viewer.getSelection()).toList();
	}

	/** The selected cell's field: the field of the selected column in the first selected row. */
	public DocumentNode getSelectedNode() {
		List<Object> rows = selectedRows();
		if (rows.isEmpty()) {
			return null;
		}
		Optional<Column> column = getSelectedColumn();
		return column.isPresent() ? column.get().cellOf(rows.get(0)) : null;
	}

	/** The selected cell's field, or the row's document when the cell has none. */
	public DocumentNode getSelectedItem() {
		DocumentNode cell = getSelectedNode();
		return cell != null ? cell : getSelectedDocumentNode();
	}

	public DocumentNode getFocusedItem() {
		return getSelectedItem();
	}

	/** The document of the first selected row. */
	public DocumentNode getSelectedDocumentNode() {
		List<Object> rows = selectedRows();
		return rows.isEmpty() || !(rows.get(0) instanceof DocumentNode) ? null : (DocumentNode) rows.get(0);
	}

	/** The selected cell as an array, or null when it holds no array. */
	public DocumentElement getSelectedArray() {
		DocumentNode cell = getSelectedNode();
		return cell instanceof DocumentElement ? (DocumentElement) cell : null;
	}

	/** The selected documents; with a field column selected in one row, that field. */
	public List getSelectedItems() {
		List<Object> rows = selectedRows();
		if (rows.size() == 1 && getSelectedNode() != null) {
			List result = new ArrayList();
			result.add(getSelectedNode());
			return result;
		}
		return new ArrayList(rows);
	}

	public List getSelectedNodes() {
		return getSelectedItems();
	}

	public List getVisibleItems() {
		return rows();
	}

	public int getItemCount() {
		return selectedRows().size();
	}

	public CollectionFeatures getSelectionState() {
		return SelectionFeatures.of(controller, getSelectedItems(), true);
	}

	/** The selected rows and column, to copy as CSV. */
	public Optional<Selection> getSelection() {
		List<Object> rows = selectedRows();
		if (rows.isEmpty()) {
			return Optional.empty();
		}
		return Optional.of(new Selection(new ArrayList<>(rows), new ArrayList<>(columns), getSelectedColumn().orElse(null)));
	}

	/** Rows and columns of a selection of the table. */
	public record Selection(List<Object> rows, List<Column> columns, Column column) {
	}

	public void selectItem(DocumentNode node) {
		if (node == null) {
			viewer.setSelection(StructuredSelection.EMPTY);
			return;
		}
		Object row = node.getDocument() != null && !(node.getParent() instanceof DocumentElement) ? node.getDocument() : node;
		viewer.setSelection(new StructuredSelection(row), true);
	}

	public void selectAll() {
		control.selectAll();
		controller.updateSelectionInfo();
	}

	/** Listens to the rows' context menu, which is rebuilt when it opens. */
	public void addDocumentListener(MenuListener listener) {
		menu.addMenuListener(listener);
	}

	public Menu getMenu() {
		return menu;
	}

	// ---- the widget ----

	public void setFocusListener(FocusListener listener) {
		control.addFocusListener(listener);
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	public SearchBar getSearchBar() {
		return searchBar;
	}

	public boolean isReady() {
		return !isDisposed() && !control.isDisposed();
	}

	@Override
	public boolean setFocus() {
		return control.setFocus();
	}

	@Override
	public void prepare() {
		viewer.refresh();
	}

	@Override
	public boolean canShow() {
		return documents != null;
	}

	@Override
	public void setVisibleState(boolean visible) {
		setVisible(visible);
	}

	int find(String text, boolean caseSensitive) {
		if (documents == null) {
			return 0;
		}
		List<DocumentNode> matches = new ArrayList<>();
		for (Object item : documents.getDocuments()) {
			if (item instanceof DocumentNode) {
				DragHost.mark((DocumentNode) item, text, caseSensitive, matches);
			}
		}
		viewer.refresh(true);
		if (!matches.isEmpty()) {
			selectItem(matches.get(0));
		}
		return matches.size();
	}
}
