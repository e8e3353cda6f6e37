package app.utils.docsview;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;

import app.utils.DocsOptions;
import t3.utils.document.DocumentAttribute;
import t3.utils.document.DocumentContainer;
import t3.utils.document.DocumentElement;
import t3.utils.document.DocumentNode;
import t3.utils.document.FieldType;
import t3.utils.gui.ActiveView;
import t3.utils.gui.SearchBar;
import t3.utils.settings.AiSettingsChecker;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;
import utils.docsview.tableview.DocsTableNode;
import utils.docsview.tableview.DocsTableView;
import utils.docsview.tableview.LevelTableView;
import utils.docsview.tableview.FieldColumn;
import utils.docsview.tableview.ItemCache;
import utils.docsview.tableview.DocsTableColumn;
import utils.docsview.tableview.TableOptions;
import utils.docsview.tableview.TableSelection;

/**
 * The table view of a documents view. It shows one level of the results at a time: first a row
 * per document, then, after stepping into a column or a cell, a row per embedded document or array
 * element; stepping out goes back up. Each level is shown by a {@link DocsTableView} that the
 * {@link TableViewFactory} creates, shows and disposes. Column widths, hidden columns, column order
 * and which embedded documents show their fields are kept per collection in the view settings.
 */
public class TableResultsView extends LevelTableView implements ActiveView, DocsViewModel {

	/**
	 * One store for all table views; state is keyed by query type and top level.
	 */
	private static final DocsViewSettings SETTINGS = new DocsViewSettings();

	final DocsQueryType viewContext;
	final CommandHandler controller;
	final DocsOptions formatter;
	final boolean codeTypes;
	final boolean includeRowId;
	final boolean useClasses;
	final boolean codePathed;

	/** The control the views of the levels are in. */
	final Composite control;
	private final FindBar searchBar;
	private final Label levelLabel;
	private final Menu menu;

	/** The state shared by the views of all levels (widths, hidden columns, embedded fields). */
	DocsTableViewState sharedContext = new DocsTableViewState();
	/**
	 * Read on every call, so level views see later changes of mode and order.
	 */
	final Supplier<ValueDisplayMode> fieldsProvider = () -> getDisplayMode();
	final Supplier<SortOrder> sortProvider = this::getSortOrder;
	DocumentContainer cachedDocuments;
	/** Columns the user added for fields no document has yet. */
	final List<FieldColumn> columnSpecs = new ArrayList<>();
	boolean focusOnShow = true;
	final Runnable rowListener;
	/** While set, no view is reused: the levels are shown in new views. */
	boolean locked;
	/**
	 * Creates and reuses the level views; keepOnly trims it to the views still on the stack.
	 */
	final ItemCache tableViews;

	/** The levels stepped into, the top level first; the last one is shown. */
	private final List<DocsTableNode> levels = new ArrayList<>();
	/**
	 * Runs parallel to levels: the view at each index shows the level at that index.
	 */
	private final List<DocsTableView> levelViews = new ArrayList<>();
	/**
	 * Views that already got the menu, focus listener and dispose hook, so each gets them once.
	 */
	private final List<DocsTableView> decorated = new ArrayList<>();
	private FocusListener focusListener;
	private ReadOnlyStatus readOnlyStatus;
	private boolean editable = true;
	private boolean typeIconsVisible;
	private boolean typeColors = true;
	private boolean persistViewType = true;
	private boolean autoExpand = true;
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
		this.control = this;
		this.typeIconsVisible = AiSettingsChecker.getInstance().isTypeIconsEnabled();
		this.displayMode = AiSettingsChecker.getInstance().getDisplaySettings();
		this.rowListener = () -> {
			if (!isDisposed()) {
				controller.updateSelectionInfo();
			}
		};

		setLayout(GridLayoutBuilder.create().columns(1).margins(0, 0).spacing(0, 0).build());
		searchBar = new FindBar(this, this::find);
		// exclude keeps the hidden bar from taking layout space.
		searchBar.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.CENTER).grab(true, false).exclude(true).build());
		searchBar.setVisible(false);
		levelLabel = new Label(this, SWT.NONE);
		levelLabel.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.CENTER).grab(true, false).exclude(true).build());
		levelLabel.setVisible(false);
		menu = new Menu(this);
		tableViews = new ItemCache(new TableViewFactory(this, controller, formatter, codeTypes, includeRowId, useClasses,
				codePathed));
		// A Menu created on a control belongs to its shell, so it is disposed here with the view.
		addDisposeListener(e -> menu.dispose());
	}

	// ---- what the level views share ----

	public DocsTableViewState getViewState() {
		return sharedContext;
	}

	/** Stores the view state for the collection (unless the view keeps none). */
	public void saveViewState() {
		// State is keyed by the top level, so nothing is stored before a level was shown.
		if (persistViewType && !levels.isEmpty()) {
			SETTINGS.setProperty(viewContext, levels.get(0), sharedContext);
		}
	}

	public List<FieldColumn> getColumnSpecs() {
		return columnSpecs;
	}

	public boolean isShowTypeIcons() {
		return typeIconsVisible;
	}

	public boolean isShowTypeColors() {
		return typeColors;
	}

	/** What a selection of values of the table allows. */
	public CollectionFeatures featuresOf(List selection) {
		// A view that is not editable passes a read-only status instead of the controller's.
		ReadOnlyStatus status = editable ? controller : new CollectionFeatures(true);
		return SelectionFeatures.of(status, selection, true);
	}

	// ---- levels ----

	private DocsTableNode current() {
		return levels.isEmpty() ? null : levels.get(levels.size() - 1);
	}

	/** Shows the level in place of the one shown (the same level, sorted another way). */
	public void apply(DocsTableNode node) {
		if (levels.isEmpty()) {
			return;
		}
		levels.set(levels.size() - 1, node);
		showLevel(node);
	}

	/** Shows a level below the one shown. */
	public void stepInto(DocsTableNode node) {
		levels.add(node);
		showLevel(node);
	}

	/** Shows the level above the one shown again. */
	public void stepOut() {
		// The top level is never stepped out of.
		if (levels.size() < 2) {
			return;
		}
		levels.remove(levels.size() - 1);
		levelViews.remove(levelViews.size() - 1);
		tableViews.keepOnly(levelViews);
		showLevel(current());
	}

	private void showLevel(DocsTableNode node) {
		DocsTableView view = (DocsTableView) tableViews.show(node);
		// Views at or below the node's depth go first. Example: with 3 levels depth is 2, and the
		// new view lands at index 2.
		int depth = levels.size() - 1;
		while (levelViews.size() > depth) {
			levelViews.remove(levelViews.size() - 1);
		}
		levelViews.add(view);
		tableViews.keepOnly(levelViews);
		// The selection, refresh and focus methods all act on this view.
		tableView = view;
		if (!decorated.contains(view)) {
			decorated.add(view);
			view.setTableMenu(menu);
			if (focusListener != null) {
				view.addTableFocusListener(focusListener);
			}
			// A disposed view is forgotten, so a new view in its place gets decorated again.
			view.addDisposeListener(e -> decorated.remove(view));
		}
		showLevelPath();
		rowListener.run();
	}

	private void showLevelPath() {
		boolean nested = levels.size() > 1;
		if (nested) {
			// Dots in the level path become " > " steps after "Documents".
			levelLabel.setText("Documents > " + current().getLevelPath().toStringFrom(null).replace(".", " > "));
		}
		// Visibility and exclude change together, so the hidden label takes no space.
		levelLabel.setVisible(nested);
		((GridData) levelLabel.getLayoutData()).exclude = !nested;
		layout(true, true);
	}

	/** Builds the top level from the results again and shows it. */
	private void showTopLevel() {
		// A new root drops every level stepped into and applies the text filter and editability.
		DocsTableNode root = DocsTableNode.root(this, cachedDocuments, new TableOptions(!editable), filter());
		levels.clear();
		levels.add(root);
		showLevel(root);
	}

	private Predicate<DocumentNode> filter() {
		String text = textFilter;
		if (text == null || text.isEmpty()) {
			return node -> true;
		}
		return node -> containsText(node, text);
	}

	private static boolean containsText(DocumentNode node, String text) {
		// Only leaf values are matched; a container matches when any leaf below it does.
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

	/** The level shown, with its columns. */
	public DocsTableNode getModel() {
		DocsTableNode node = current();
		// Never null: without a level, an empty read-only root stands in.
		return node != null ? node : DocsTableNode.root(this, null, new TableOptions(true), n -> true);
	}

	// ---- content ----

	public void setDocuments(DocumentContainer container) {
		// Results count as other when either side is null or the names differ; only then is stored
		// state read.
		boolean otherResults = cachedDocuments == null || container == null
				|| !container.getName().equals(cachedDocuments.getName());
		this.cachedDocuments = container;
		this.readOnlyStatus = null;
		if (otherResults) {
			loadViewState(container);
		}
		// Runs after loadViewState too, since that root has no text filter.
		showTopLevel();
	}

	private void loadViewState(DocumentContainer container) {
		DocsTableNode root = DocsTableNode.root(this, container, new TableOptions(!editable), n -> true);
		// A view that keeps no state starts from a fresh one.
		ViewState stored = persistViewType ? SETTINGS.getProperty(viewContext, root) : null;
		sharedContext = stored instanceof DocsTableViewState state ? state : new DocsTableViewState();
		sharedContext.fillZeroColumnWidths();
		// While locked no view is reused, so the loaded state gets a new top-level view.
		locked = true;
		try {
			levels.clear();
			levels.add(root);
			showLevel(root);
		} finally {
			locked = false;
		}
	}

	@Override
	public void setData(DocumentContainer data) {
		setDocuments(data);
	}

	/** Shows no rows, only the status of the results (for example why they are read-only). */
	public void setReadOnlyStatus(ReadOnlyStatus status) {
		// With no documents the root has no rows.
		this.cachedDocuments = null;
		showTopLevel();
		this.readOnlyStatus = status;
	}

	public ReadOnlyStatus getReadOnlyStatus() {
		return readOnlyStatus;
	}

	/** Builds the columns of the level shown again (after the view state or the options changed). */
	public void refresh() {
		if (tableView != null && !tableView.isDisposed()) {
			tableView.refresh();
		}
	}

	public void refreshView() {
		refresh();
	}

	/** Shows the values again with the current colours and icons. */
	public void refreshColors() {
		// Every cached view, not only the one shown, so levels stepped back to show the change
		// too.
		for (Object view : tableViews.getAll()) {
			((DocsTableView) view).refreshCells();
		}
	}

	/**
	 * The definitions are not kept; the cells are only painted again.
	 */
	public void setColorDefinitions(Object definitions) {
		refreshColors();
	}

	public void setTypeIconsVisible(boolean visible) {
		this.typeIconsVisible = visible;
		refreshColors();
	}

	public void setTypeColors(boolean colors) {
		this.typeColors = colors;
		refreshColors();
	}

	public void setDisplayMode(ValueDisplayMode mode) {
		// Nothing is redrawn here; the views read the mode through fieldsProvider.
		this.displayMode = mode;
	}

	ValueDisplayMode getDisplayMode() {
		return displayMode;
	}

	/** A document was read again: the levels are built again from the results. */
	public void reloadDocument(DocumentAttribute document) {
		// The whole result is rebuilt, so levels stepped into are left.
		showTopLevel();
	}

	public void refreshItem(DocumentNode node) {
		refreshColors();
	}

	public void applyItemUpdate(DocumentNode node, ChangeKind kind) {
		showTopLevel();
	}

	public void refreshDocument(DocumentAttribute document) {
		showTopLevel();
		if (document != null) {
			selectItem(document);
		}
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

	/** Shows only the documents that hold the text. */
	public void setTextFilter(String textFilter) {
		this.textFilter = textFilter;
		// Without results the filter is only kept for the next rebuild.
		if (cachedDocuments != null) {
			showTopLevel();
		}
	}

	/** Whether the view state is stored for the collection. */
	public void setPersistViewType(boolean persistViewType) {
		this.persistViewType = persistViewType;
	}

	public void setAutoExpand(boolean autoExpand) {
		this.autoExpand = autoExpand;
	}

	/** Reads the stored view state of the results again and shows the top level with it. */
	public void restoreState() {
		if (cachedDocuments != null) {
			loadViewState(cachedDocuments);
		}
	}

	// ---- columns ----

	/** Adds an empty column for a field no document has yet. */
	public void addColumn(String name, FieldType type) {
		FieldColumn column = new FieldColumn(name, type);
		// Without a live view the column waits in columnSpecs, once per equal column.
		if (tableView != null && !tableView.isDisposed()) {
			tableView.addColumn(column);
		} else if (!columnSpecs.contains(column)) {
			columnSpecs.add(column);
		}
	}

	/** Steps into the selected column's values, or (individually) into the selected cell's value. */
	public void setColumnsVisible(boolean individually) {
		if (tableView != null) {
			tableView.stepInto(individually);
		}
	}

	/** Steps out to the level above. */
	public void expandAllRows() {
		stepOut();
	}

	/** Steps out to the top level. */
	public void collapseAllRows() {
		// stepOut stops at one level, so this always ends on the top level.
		while (levels.size() > 1) {
			stepOut();
		}
	}

	/** Shows the fields of the selected column's embedded documents as columns, or hides them again. */
	public void toggleEmbeddedFields() {
		if (tableView != null) {
			tableView.toggleEmbeddedFields();
		}
	}

	/** Shows the fields of all embedded documents of the level as columns. */
	public void collapseEmbeddedFields() {
		DocsTableNode node = current();
		if (node != null) {
			DocsTableTreeUtil.expandToFixpoint(node);
			saveViewState();
			refresh();
		}
	}

	/** Shows all embedded documents as one column each again. */
	public void expandAllFields() {
		DocsTableNode node = current();
		if (node != null) {
			DocsTableTreeUtil.clearViewState(node);
			saveViewState();
			refresh();
		}
	}

	/** Forgets the column layout: widths, hidden columns, order and embedded fields. */
	public void collapseAllFields() {
		// The state is shared, so every level loses its layout, not just the one shown.
		sharedContext.clear();
		saveViewState();
		refresh();
	}

	// ---- key order ----

	/** The order of the columns: the view's own, else the global one. */
	public SortOrder getSortOrder() {
		// The view's own key order wins; null falls back to the global one.
		return sharedContext.getKeyOrder() != null ? sharedContext.getKeyOrder() : SortOrder.getGlobal();
	}

	public boolean isDefaultOrder() {
		return sharedContext.getKeyOrder() == null;
	}

	@Override
	public SortOrder getFilterMode() {
		return getSortOrder();
	}

	/**
	 * Filter mode here is the key order; setting it stores and refreshes like applyFilter.
	 */
	@Override
	public void setFilterMode(SortOrder mode) {
		applyFilter(mode);
	}

	@Override
	public boolean isFiltering() {
		return !isDefaultOrder();
	}

	@Override
	public void applyFilter(SortOrder mode) {
		sharedContext.setKeyOrder(mode);
		saveViewState();
		refresh();
	}

	// ---- selection ----

	/** The value in the focused cell of the first selected row; null for none or an empty cell. */
	public DocumentNode getSelectedNode() {
		return tableView == null ? null : tableView.getSelectedNode();
	}

	/** The node the first selected row shows. */
	public DocumentNode getSelectedDocumentNode() {
		return tableView == null ? null : tableView.getSelectedDocumentNode();
	}

	public DocumentNode getSelectedItem() {
		DocumentNode cell = getSelectedNode();
		// A focused cell wins; an empty cell falls back to the row's node.
		return cell != null ? cell : getSelectedDocumentNode();
	}

	public DocumentNode getFocusedItem() {
		return getSelectedItem();
	}

	/** The selected cell's array, or null when it holds none. */
	public DocumentElement getSelectedArray() {
		DocumentNode cell = getSelectedNode();
		return cell instanceof DocumentElement ? (DocumentElement) cell : null;
	}

	public Optional<DocsTableColumn> getSelectedColumn() {
		return tableView == null ? Optional.empty() : tableView.getSelectedColumn();
	}

	public List getSelectedItems() {
		// A new list each time when no view is shown.
		return tableView == null ? new ArrayList() : tableView.getSelectedItems();
	}

	public List getSelectedNodes() {
		return getSelectedItems();
	}

	/** The nodes of the rows of the level shown. */
	public List getVisibleItems() {
		List nodes = new ArrayList();
		DocsTableNode node = current();
		if (node != null) {
			node.getColumnRefs().forEach(row -> nodes.add(row.getNode()));
		}
		return nodes;
	}

	public int getItemCount() {
		// Counts selected rows, not all rows.
		return tableView == null ? 0 : tableView.getSelectedRows().size();
	}

	public CollectionFeatures getSelectionState() {
		return tableView == null ? featuresOf(new ArrayList()) : tableView.getSelectionState();
	}

	/** The selected rows and the columns of the level shown. */
	public Optional<TableSelection> getSelection() {
		return tableView == null ? Optional.empty() : TableSelection.of(tableView);
	}

	/** Selects the node's row (and cell), on the top level when the level shown does not hold it. */
	public void selectItem(DocumentNode node) {
		if (tableView == null) {
			return;
		}
		// tableView set means a level was shown, so current() is not null here.
		if (node != null && current().rowOf(node) == null && levels.size() > 1) {
			collapseAllRows();
		}
		// tableView is read again, as stepping out may have replaced it.
		tableView.selectNode(node);
	}

	public void selectAll() {
		if (tableView != null) {
			tableView.selectAll();
			controller.updateSelectionInfo();
		}
	}

	/** Listens to the context menu of the levels' tables. */
	public void addDocumentListener(MenuListener listener) {
		menu.addMenuListener(listener);
	}

	public Menu getMenu() {
		return menu;
	}

	// ---- the widget ----

	public void setFocusListener(FocusListener listener) {
		// Kept for views decorated later; an earlier listener stays on the views.
		this.focusListener = listener;
		for (DocsTableView view : decorated) {
			view.addTableFocusListener(listener);
		}
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
		for (int i = 0; i < levels.size(); i++) {
			// Levels are swapped for copies with the new read-only state; the views are not
			// refreshed here.
			levels.set(i, levels.get(i).withReadOnly(!editable));
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// All cached views follow, not only the one shown.
		for (Object view : tableViews.getAll()) {
			((DocsTableView) view).setEnabled(enabled);
		}
	}

	public SearchBar getSearchBar() {
		return searchBar;
	}

	public boolean isReady() {
		return !isDisposed();
	}

	@Override
	public boolean setFocus() {
		return tableView != null && !tableView.isDisposed() ? tableView.setFocus() : super.setFocus();
	}

	@Override
	public void prepare() {
		refreshColors();
	}

	@Override
	public boolean canShow() {
		return cachedDocuments != null;
	}

	@Override
	public void setVisibleState(boolean visible) {
		setVisible(visible);
	}

	/** Marks the values that hold the text and selects the first; returns how many. */
	int find(String text, boolean caseSensitive) {
		if (cachedDocuments == null) {
			return 0;
		}
		List<DocumentNode> matches = new ArrayList<>();
		// Matches are marked across all results, not only the level shown.
		for (Object item : cachedDocuments.getDocuments()) {
			if (item instanceof DocumentNode) {
				DragHost.mark((DocumentNode) item, text, caseSensitive, matches);
			}
		}
		refreshColors();
		if (!matches.isEmpty()) {
			// A first match off the level shown makes selectItem step out to the top level.
			selectItem(matches.get(0));
		}
		return matches.size();
	}
}
