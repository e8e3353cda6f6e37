package utils.docsview.tableview;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;

import app.query.masking.MaskingUtils;
import app.utils.docsview.DocsTableViewState;
import app.utils.docsview.SortOrder;
import app.utils.docsview.TableResultsView;
import app.utils.docsview.ViewLevelPath;
import t3.utils.document.DocumentAttribute;
import t3.utils.document.DocumentContainer;
import t3.utils.document.DocumentElement;
import t3.utils.document.DocumentNode;
import t3.utils.document.FieldType;
import t3.utils.document.MessageNode;
import t3.utils.document.RootNode;

/**
 * One level of the table view: its rows and its columns. The top level has a row per document of
 * the results; stepping into a column gives a level with a row per embedded document (or array
 * element) of that column, stepping into a cell a level with the rows of that one value. The
 * columns are the fields of the rows in the order they first appear (or by name, or in the order
 * the user gave them), an embedded document's column being replaced by the columns of its fields
 * where the view state says so.
 */
public class DocsTableNode {

	/** Name of the column that shows the values of array elements that are not documents. */
	public static final String VALUE_COLUMN = "{Value}";

	private final TableResultsView owner;
	private final DocumentContainer container;
	private final DocsTableNode parent;
	private final ViewLevelPath levelPath;
	private final List<ColumnRef> rows;
	private final TableOptions options;
	private List<DocsTableColumn> columns;

	DocsTableNode(TableResultsView owner, DocumentContainer container, DocsTableNode parent, ViewLevelPath levelPath,
			List<ColumnRef> rows, TableOptions options) {
		this.owner = owner;
		this.container = container;
		this.parent = parent;
		this.levelPath = levelPath;
		this.rows = rows;
		this.options = options;
	}

	/** The top level of the results: a row per document the filter lets through. */
	public static DocsTableNode root(TableResultsView owner, DocumentContainer container, TableOptions options,
			Predicate<DocumentNode> filter) {
		List<ColumnRef> rows = new ArrayList<>();
		if (container != null) {
			for (Object item : container.getDocuments()) {
				// An array content gives a row per element. The filter then runs only on the rows
				// just added, removed through the sublist view. A root with no content adds
				// nothing, and items of other types are skipped.
				if (item instanceof RootNode root && root.getContent() != null) {
					int first = rows.size();
					addRows(rows, root.getContent());
					rows.subList(first, rows.size()).removeIf(row -> !filter.test(row.getNode()));
				} else if (item instanceof DocumentNode node && filter.test(node)) {
					rows.add(new ColumnRef(node));
				}
			}
		}
		return new DocsTableNode(owner, container, null, ViewLevelPath.root(), rows, options);
	}

	/**
	 * Array elements become indexed rows, numbered from 0 in the array's order. Any other value
	 * becomes a single row.
	 */
	private static void addRows(List<ColumnRef> rows, DocumentNode value) {
		if (value instanceof DocumentElement array) {
			int index = 0;
			for (DocumentNode element : array.getElements()) {
				rows.add(new IndexedRow(element, index++));
			}
		} else {
			rows.add(new ColumnRef(value));
		}
	}

	/** The table view the level belongs to. */
	public TableResultsView getOwner() {
		return owner;
	}

	/** The results the level shows part of. */
	public Object getParentObject() {
		return container;
	}

	/** The name of the collection the results come from. */
	public Optional<String> findCollection() {
		if (container == null) {
			return Optional.empty();
		}
		Optional<String> database = container.getDatabaseName();
		// Drops the database name and the one character after it. For example, database "shop" and
		// name "shop.orders" give "orders". A name no longer than the database name gives empty.
		return container.getName()
				.filter(name -> database.isPresent() && name.length() > database.get().length())
				.map(name -> name.substring(database.get().length() + 1));
	}

	public String getCollectionName() {
		return findCollection().orElse("");
	}

	public Optional<DocsTableNode> getParentNode() {
		return Optional.ofNullable(parent);
	}

	/** The path of the values the rows show, from the documents; the root for the top level. */
	public ViewLevelPath getLevelPath() {
		return levelPath;
	}

	public TableOptions getViewOptions() {
		return options;
	}

	/** The rows. */
	public List getElements() {
		return Collections.unmodifiableList(rows);
	}

	public List<ColumnRef> getColumnRefs() {
		return Collections.unmodifiableList(rows);
	}

	/** Whether a value above the rows (in their documents) is hidden to protect sensitive data. */
	public boolean hasLockedAncestor() {
		for (ColumnRef row : rows) {
			// Starts at the row's parent, so a hidden value shown as the row itself does not
			// count.
			for (DocumentNode node = row.getNode().getParent(); node != null; node = node.getParent()) {
				if (MaskingUtils.isHidden(node)) {
					return true;
				}
			}
		}
		return false;
	}

	// ---- columns ----

	public List<DocsTableColumn> getColumns() {
		// Built lazily on first use. Without an owner, a default view state is used.
		if (columns == null) {
			applyViewState(owner == null ? null : owner.getViewState());
		}
		return columns;
	}

	/** Builds the columns again as the view state says (which embedded documents show their fields). */
	public DocsTableNode applyViewState(DocsTableViewState state) {
		columns = buildColumns(state == null ? new DocsTableViewState() : state);
		return this;
	}

	/** Builds the columns again from the owner's view state. */
	public DocsTableNode rebuild() {
		return applyViewState(owner == null ? null : owner.getViewState());
	}

	private List<DocsTableColumn> buildColumns(DocsTableViewState state) {
		List<DocsTableColumn> result = new ArrayList<>();
		// Levels below the top start with a document id column.
		if (parent != null) {
			result.add(new FieldPathColumn(this, ViewLevelPath.documentIdPath(), SortColumn.DocumentId));
		}
		// All non-document rows share one value column, placed after the id column and before the
		// field columns.
		boolean values = false;
		// Insertion order keeps the order in which fields first appear. Keying by path merges the
		// same field across rows into one column.
		Map<String, DocsTableColumn> data = new LinkedHashMap<>();
		for (ColumnRef row : rows) {
			DocumentNode node = row.getNode();
			if (isDocument(node)) {
				addColumns(data, node, ViewLevelPath.root(), state);
			} else {
				values = true;
			}
		}
		if (values) {
			result.add(new FieldPathColumn(this, ViewLevelPath.named(VALUE_COLUMN, null), SortColumn.ArrayValue));
		}
		// Only the top level adds the view's extra columns. A field the rows already have keeps
		// its column and position.
		if (parent == null && owner != null) {
			for (Object spec : owner.getColumnSpecs()) {
				String name = ((FieldColumn) spec).getName();
				data.putIfAbsent(name, new FieldPathColumn(this, ViewLevelPath.named(name, null), SortColumn.Data));
			}
		}
		List<DocsTableColumn> fields = new ArrayList<>(data.values());
		SortOrder order = owner == null ? SortOrder.Natural : owner.getSortOrder();
		if (order == SortOrder.Alphabetical) {
			// Case-insensitive. List.sort is stable, so equal names keep their natural order.
			fields.sort(Comparator.comparing(c -> c.getName().toLowerCase()));
		} else if (order == SortOrder.Custom) {
			Map<String, Integer> indexes = state.getColumnIndexes();
			// Natural order is copied before sorting, since indexOf on the list being sorted would
			// give moving positions.
			List<DocsTableColumn> natural = new ArrayList<>(fields);
			// Columns with no saved index get natural.size() plus their natural index, so they
			// follow the saved ones. Example: fields a, b, c with only c saved at 0 get keys c=0,
			// a=3, b=4, giving c, a, b.
			fields.sort(Comparator.comparing(
					c -> indexes.getOrDefault(c.getViewPath().withoutTypes().toStringFrom(null), natural.size() + natural.indexOf(c))));
		}
		result.addAll(fields);
		return result;
	}

	private void addColumns(Map<String, DocsTableColumn> data, DocumentNode node, ViewLevelPath prefix, DocsTableViewState state) {
		for (DocumentNode child : node.getChildren()) {
			ViewLevelPath path = ViewLevelPath.child(prefix, child.getName());
			String name = path.toStringFrom(null);
			DocsTableColumn column = data.get(name);
			// An existing column is reused, so the view state is asked about the same column for
			// every row.
			if (column == null) {
				column = new FieldPathColumn(this, path, SortColumn.Data);
			}
			if (isDocument(child) && state.getExpandEmbeddedFields(this, column)) {
				addColumns(data, child, path, state);
				// An expanded document with fields is replaced by their columns. An empty one
				// keeps its own column so it is still shown.
				if (child.hasChildren()) {
					continue;
				}
			}
			data.putIfAbsent(name, column);
		}
	}

	/** Whether the rows' values of the path are shown as the columns of their fields. */
	boolean isExpanded(ViewLevelPath fieldPath) {
		for (DocsTableColumn column : getColumns()) {
			// Expanded when some column lies strictly below the path.
			if (column.getFieldPath().size() > fieldPath.size() && column.getFieldPath().startsWith(fieldPath)) {
				return true;
			}
		}
		return false;
	}

	/** The column of the field at the path (relative to the rows), whether it is shown or not. */
	public DocsTableColumn columnFor(ViewLevelPath fieldPath) {
		for (DocsTableColumn column : getColumns()) {
			if (column.getSortColumn() == SortColumn.Data && column.getFieldPath().equals(fieldPath)) {
				return column;
			}
		}
		// A column built here is not in the list. Callers can still pass it to the view state.
		return new FieldPathColumn(this, fieldPath, SortColumn.Data);
	}

	static boolean isDocument(DocumentNode node) {
		// Only MessageNodes count as documents. Arrays are containers but not documents.
		return node instanceof MessageNode;
	}

	static boolean isContainer(DocumentNode node) {
		return node instanceof MessageNode || node instanceof DocumentElement;
	}

	// ---- levels below ----

	/**
	 * The level of the column's values of the type (OBJECT or ARRAY): a row per embedded document,
	 * or per element of the arrays; this level when the column holds no such value.
	 */
	public DocsTableNode getEmbeddedTable(DocsTableColumn column, FieldType type) {
		List<ColumnRef> nested = new ArrayList<>();
		for (ColumnRef row : rows) {
			DocumentNode cell = column.findDocument(row).orElse(null);
			// Cells of another type, or holding no container, add no rows.
			if (cell != null && cell.getFieldType() == type && isContainer(cell)) {
				addRows(nested, cell);
			}
		}
		// Returning this means there is nothing to step into. Callers test for it by identity.
		if (nested.isEmpty()) {
			return this;
		}
		ViewLevelPath path = ViewLevelPath.concat(levelPath, column.getFieldPath()).withType(type);
		// Only the read-only flag carries over. The new level starts unsorted.
		return new DocsTableNode(owner, container, this, path, nested, new TableOptions(options.isReadOnly()));
	}

	/** The level of one value: the rows of the embedded document or array; this level for any other value. */
	public DocsTableNode getTableFor(DocumentNode cell) {
		if (cell == null || !isContainer(cell)) {
			return this;
		}
		ViewLevelPath fieldPath = null;
		for (ColumnRef row : rows) {
			if (cell.isDescendantOf(row.getNode())) {
				fieldPath = ViewLevelPath.root();
				List<String> names = new ArrayList<>();
				// Walks up from the cell until the row's node, found by identity, prepending each
				// name to give the path from the row.
				for (DocumentNode node = cell; node != row.getNode(); node = node.getParent()) {
					names.add(0, node.getName());
				}
				for (String name : names) {
					fieldPath = ViewLevelPath.child(fieldPath, name);
				}
				break;
			}
		}
		// A cell inside no row of this level gives this level.
		if (fieldPath == null) {
			return this;
		}
		List<ColumnRef> nested = new ArrayList<>();
		addRows(nested, cell);
		ViewLevelPath path = ViewLevelPath.concat(levelPath, fieldPath).withType(cell.getFieldType());
		return new DocsTableNode(owner, container, this, path, nested, new TableOptions(options.isReadOnly()));
	}

	// ---- sorting ----

	/** The column the rows are sorted by. */
	public Optional<DocsTableColumn> getSortedColumn() {
		if (options.getSortColumn() == null) {
			return Optional.empty();
		}
		return getColumns().stream().filter(c -> c.getName().equals(options.getSortColumn())).findFirst();
	}

	/** This level with its rows sorted by the named column (Natural: in the order they were read). */
	public DocsTableNode withSort(String columnName, SortDirection direction) {
		TableOptions sorted = options.withSort(columnName, direction);
		// Shares the rows list and the columns already built. Null columns are built on first use.
		DocsTableNode node = new DocsTableNode(owner, container, parent, levelPath, rows, sorted);
		node.columns = columns;
		return node;
	}

	/** This level with its editing allowed or not. */
	public DocsTableNode withReadOnly(boolean readOnly) {
		DocsTableNode node = new DocsTableNode(owner, container, parent, levelPath, rows, options.withReadOnly(readOnly));
		node.columns = columns;
		return node;
	}

	/** The rows in the order of the sort column. */
	public List<ColumnRef> getSortedRows() {
		Optional<DocsTableColumn> column = getSortedColumn();
		if (column.isEmpty()) {
			// A copy, so callers can reorder it without touching the level's rows.
			return new ArrayList<>(rows);
		}
		List<ColumnRef> sorted = new ArrayList<>(rows);
		// Rows with no value in the column compare as null. They come first ascending and last
		// descending.
		Comparator<ColumnRef> comparator = Comparator.comparing(row -> column.get().findDocument(row).orElse(null),
				DocsTableNode::compareCells);
		sorted.sort(options.getSortDirection() == SortDirection.Descending ? comparator.reversed() : comparator);
		return sorted;
	}

	/** Missing values first, then numbers, dates and text, each by value; containers by their size. */
	static int compareCells(DocumentNode a, DocumentNode b) {
		Object x = a == null ? null : a.getValue();
		Object y = b == null ? null : b.getValue();
		int rank = Integer.compare(rank(a, x), rank(b, y));
		if (rank != 0) {
			return rank;
		}
		// Only rank 1 is compared as numbers, so a Number whose text is not a decimal (such as a
		// NaN double) compares as text.
		if (x instanceof Number && y instanceof Number && rank(a, x) == 1) {
			// Compares Integer, Long and Double by value through their text. For example, 2 and
			// 2.0 compare equal because BigDecimal.compareTo ignores scale.
			return new BigDecimal(x.toString()).compareTo(new BigDecimal(y.toString()));
		}
		if (x instanceof Date dx && y instanceof Date dy) {
			return dx.compareTo(dy);
		}
		if (a != null && b != null && isContainer(a)) {
			// Equal rank 4 means both are containers, so both have child counts.
			return Integer.compare(a.getChildCount(), b.getChildCount());
		}
		// A null value compares as "". Case is ignored.
		return Objects.toString(x, "").compareToIgnoreCase(Objects.toString(y, ""));
	}

	/**
	 * Order of ranks: missing 0, decimal numbers 1, dates 2, text and other values 3, containers
	 * 4.
	 */
	private static int rank(DocumentNode node, Object value) {
		if (node == null) {
			return 0;
		}
		if (isContainer(node)) {
			return 4;
		}
		if (value instanceof Number) {
			try {
				new BigDecimal(value.toString());
				return 1;
			} catch (NumberFormatException e) {
				return 3;
			}
		}
		return value instanceof Date ? 2 : 3;
	}

	/** The row that shows the node or the value the node is in, or null. */
	public ColumnRef rowOf(DocumentNode node) {
		for (ColumnRef row : rows) {
			// The first row that is the node or contains it. A null node matches only by identity.
			if (row.getNode() == node || (node != null && node.isDescendantOf(row.getNode()))) {
				return row;
			}
		}
		return null;
	}

	/** Whether a node is one of the documents of the results (a row of the top level). */
	static boolean isTopDocument(DocumentNode node) {
		return node instanceof DocumentAttribute;
	}
}
