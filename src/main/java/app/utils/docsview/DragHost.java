/*
 * Shows a document container in a three-column JFace tree viewer (key, value, type) with a find
 * bar above it, and keeps the expanded nodes and key order of each result set in static tree
 * settings. setDocuments first saves the state of the old results, then loads the stored state of
 * the new ones, sets the input and re-expands nodes; that order is needed because saveState writes
 * under whatever container is current. Expansion and order changes mark the state dirty, and it is
 * written only then, on the next setDocuments, flush or dispose. Selection, navigation and find
 * work on the viewer and report changes to the controller.
 */
package app.utils.docsview;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

import app.utils.DocsOptions;
import t3.utils.document.DocumentAttribute;
import t3.utils.document.DocumentContainer;
import t3.utils.document.DocumentElement;
import t3.utils.document.DocumentNode;
import t3.utils.document.MessageNode;
import t3.utils.gui.ActiveView;
import t3.utils.gui.SearchBar;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;

/**
 * The tree view of a documents view: one row per document, expandable into its fields and array
 * elements, with the columns key, value and type. The expanded nodes of a collection's results are
 * remembered across refreshes and kept in the tree settings; a find bar above the tree marks the
 * values that contain a text.
 */
public class DragHost extends Composite implements ActiveView, DocsViewModel {

	/**
	 * Static, so every instance reads and writes the same settings; a view opened on the same
	 * context and container sees the state another view saved.
	 */
	private static final DocsTreeSettings SETTINGS = new DocsTreeSettings();

	final DocsQueryType viewContext;
	final CommandHandler controller;
	final DocsOptions formatter;
	final boolean codeTypes;
	final boolean includeRowId;
	final boolean codePathed;

	final FindBar searchBar;
	/**
	 * The same DocumentTreeViewer instance that viewer holds; both names refer to one object.
	 */
	final TreeViewer treeViewer;
	/** The tree widget. */
	final Tree control;
	/** The viewer, as the listeners of this view call it. */
	final TreeViewer viewer;
	/**
	 * Told to expand everything whenever the effective key order is Alphabetical.
	 */
	final DocumentTreeContentProvider contentProvider = new DocumentTreeContentProvider();
	/** Which nodes of which documents are expanded, kept across refreshes. */
	final ExpandedStateTracker state = new ExpandedStateTracker();
	/** The tree settings of this view. */
	final DragHost tree = this;
	/** Whether the selection is painted in the selection colours (while the view has focus). */
	final SelectionTracker selectionState = new SelectionTracker();
	/**
	 * Created once; its items come from listeners added through addActionListener.
	 */
	private final Menu menu;

	/** Windows expands a whole subtree on a modified click; see DocumentTreeViewer. */
	boolean inputStateWorkaround = false;
	Method setInputStateMethod = null;
	Object inputStateWidget = null;

	/**
	 * Null until setDocuments is called; methods that read it treat null as no results.
	 */
	private DocumentContainer documents;
	/**
	 * Null means the view has no key order of its own and follows the global one.
	 */
	private SortOrder order = null;
	private boolean editable = true;
	/**
	 * Set by expansion and order changes and cleared after a save, so unchanged state is not
	 * written again.
	 */
	private boolean stateDirty = false;
	private boolean typeIconsVisible;
	private boolean typeColors;
	/**
	 * Kept as fields so refreshColors can switch their flags without rebuilding the columns.
	 */
	private ViewLabelProvider keyLabels;
	private ValueLabelProvider valueLabels;

	public DragHost(Composite parent, DocsQueryType viewContext, CommandHandler controller, DocsOptions formatter,
			boolean codeTypes, boolean includeRowId, boolean codePathed) {
		super(parent, SWT.NONE);
		this.viewContext = viewContext;
		this.controller = controller;
		this.formatter = formatter;
		this.codeTypes = codeTypes;
		this.includeRowId = includeRowId;
		this.codePathed = codePathed;
		// Read once from the global settings; later changes arrive only through
		// setTypeIconsVisible.
		this.typeIconsVisible = t3.utils.settings.AiSettingsChecker.getInstance().isTypeIconsEnabled();
		this.typeColors = true;

		setLayout(GridLayoutBuilder.create().columns(1).margins(0, 0).spacing(0, 0).build());
		searchBar = new FindBar(this, this::find);
		// exclude(true) together with setVisible(false) makes the hidden bar take no space in the
		// grid layout.
		searchBar.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.CENTER).grab(true, false).exclude(true).build());
		searchBar.setVisible(false);

		// VIRTUAL creates tree items only when they are needed; MULTI allows selecting several
		// rows.
		Tree treeControl = new Tree(this, SWT.MULTI | SWT.FULL_SELECTION | SWT.VIRTUAL | SWT.BORDER);
		treeControl.setHeaderVisible(true);
		treeControl.setLinesVisible(true);
		treeControl.setLayoutData(GridDataBuilder.create().fill(true, true).build());
		treeViewer = new DocumentTreeViewer(this, treeControl, controller);
		control = treeControl;
		viewer = treeViewer;
		// Hash lookup lets element-based calls such as getExpandedState(oldDoc) and
		// setExpandedState find items quickly; it relies on the elements' equals and hashCode.
		treeViewer.setUseHashlookup(true);
		treeViewer.setContentProvider(contentProvider);
		// Must run after typeIconsVisible and typeColors are set, because the label providers copy
		// those flags.
		createColumns();
		// Enables tooltips of the column label providers.
		ColumnViewerToolTipSupport.enableFor(treeViewer);

		treeViewer.addDoubleClickListener(new TreeDoubleClickListener(this));
		treeViewer.addTreeListener(new TreeExpansionRefresher(this));
		treeViewer.addSelectionChangedListener(e -> controller.updateSelectionInfo());
		// The painter reads selectionState, which the focus listeners below switch on and off.
		treeControl.addListener(SWT.EraseItem, new SelectionPainter(this));
		treeControl.addListener(SWT.FocusIn, e -> selectionState.setActive(true));
		treeControl.addListener(SWT.FocusOut, e -> selectionState.setActive(false));

		menu = new Menu(treeControl);
		treeControl.setMenu(menu);
		// Saving on dispose keeps expansions made since the last setDocuments.
		addDisposeListener(e -> saveState());
	}

	private void createColumns() {
		keyLabels = new ViewLabelProvider(null, JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT),
				JFaceResources.getFontRegistry().getItalic(JFaceResources.DEFAULT_FONT), typeIconsVisible, formatter);
		valueLabels = new ValueLabelProvider(typeColors, formatter, JFaceResources.getFontRegistry().getItalic(JFaceResources.DEFAULT_FONT));

		TreeViewerColumn key = new TreeViewerColumn(treeViewer, SWT.LEFT);
		key.getColumn().setText("Key");
		key.getColumn().setWidth(SwtUtils.scale(260));
		key.setLabelProvider(keyLabels);

		TreeViewerColumn value = new TreeViewerColumn(treeViewer, SWT.LEFT);
		value.getColumn().setText("Value");
		value.getColumn().setWidth(SwtUtils.scale(320));
		// The value column is wrapped in a DelegatingStyledCellLabelProvider, so valueLabels
		// supplies styled text.
		value.setLabelProvider(new DelegatingStyledCellLabelProvider(valueLabels));

		TreeViewerColumn type = new TreeViewerColumn(treeViewer, SWT.LEFT);
		type.getColumn().setText("Type");
		type.getColumn().setWidth(SwtUtils.scale(120));
		type.setLabelProvider(new FieldTypeLabelProvider() {
			@Override
			public String getText(Object element) {
				// Rows that are not DocumentNodes show an empty type.
				if (element instanceof DocumentNode) {
					return ((DocumentNode) element).getFieldType().getDescription();
				}
				return "";
			}
		});
	}

	// ---- content ----

	public void setDocuments(DocumentContainer container) {
		// Must come before documents is replaced, since saveState stores under the current
		// container.
		saveState();
		this.documents = container;
		// When nothing is stored for the new container, the key order and tracked expansions of
		// the previous results stay in place.
		loadState(container);
		// Computed after loadState, so a stored Alphabetical order takes effect.
		contentProvider.setExpandAll(getFilterMode() == SortOrder.Alphabetical);
		treeViewer.setInput(container);
		// Runs after setInput because the items must exist before they can be expanded.
		state.restoreExpanded(treeViewer, container);
	}

	@Override
	public void setData(DocumentContainer data) {
		setDocuments(data);
	}

	public DocumentContainer getDocuments() {
		return documents;
	}

	public void replaceDocument(DocumentAttribute oldDoc, DocumentAttribute newDoc) {
		// Read before the refresh; the new document is expanded only if the old one was, and it
		// must already be in the container for refresh to show it.
		boolean expanded = treeViewer.getExpandedState(oldDoc);
		treeViewer.refresh();
		if (expanded) {
			treeViewer.setExpandedState(newDoc, true);
		}
	}

	public void refreshItem(DocumentNode node) {
		treeViewer.refresh(node, true);
	}

	/** Shows the node's children again after they changed. */
	public void resetItem(DocumentNode node) {
		node.removeExtension(MoreItem.class);
		treeViewer.refresh(node, true);
	}

	public void refreshDocument(DocumentAttribute document) {
		if (document == null) {
			treeViewer.refresh();
		} else {
			// A null document refreshes the whole tree.
			treeViewer.refresh(document, true);
		}
	}

	public void refreshTree() {
		treeViewer.refresh();
	}

	public void refreshView() {
		treeViewer.refresh();
	}

	/** Redraws the rows, for changed colours, icons or marked values. */
	public void refreshColors() {
		// Copies the flags into the label providers, and refresh(true) then recomputes every
		// label.
		keyLabels.showImages = typeIconsVisible;
		valueLabels.colorEnabled = typeColors;
		treeViewer.refresh(true);
	}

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

	/** Whether the tree is refreshed on every expand and collapse; it is not. */
	boolean isAutoRefresh() {
		return false;
	}

	// ---- key order ----

	@Override
	public SortOrder getFilterMode() {
		// The global order is read on each call, so a global change shows in views without their
		// own order.
		return order == null ? SortOrder.getGlobal() : order;
	}

	/** Shows the keys in the given order; null goes back to the default order. */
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
		// Null clears this view's own order. The expanded elements are captured before the refresh
		// and restored after it, so open nodes stay open under the new order.
		this.order = mode;
		this.stateDirty = true;
		contentProvider.setExpandAll(getFilterMode() == SortOrder.Alphabetical);
		Object[] expanded = treeViewer.getExpandedElements();
		treeViewer.refresh();
		treeViewer.setExpandedElements(expanded);
	}

	public SortOrder getFieldOrder() {
		return getFilterMode();
	}

	public SortOrder getSortOrder() {
		return getFilterMode();
	}

	public boolean isDefaultOrder() {
		return !isFiltering();
	}

	// ---- expansion ----

	void nodeExpanded(DocumentNode node) {
		// Recorded in the tracker and flagged for the next save.
		state.track(node);
		stateDirty = true;
	}

	void onExpanded(DocumentNode node) {
		nodeExpanded(node);
	}

	void setNodeExpanded(DocumentNode node, boolean expanded) {
		state.updateTracking(node, expanded);
		stateDirty = true;
	}

	void setExpanded(DocumentNode node, boolean expanded) {
		setNodeExpanded(node, expanded);
	}

	/** Stores the expansion state of the shown results in the tree settings. */
	void flush() {
		saveState();
	}

	/** Runs a change of the tree with redraw held back. */
	void execute(Runnable change) {
		Tree treeControl = treeViewer.getTree();
		// Redraw is switched back on in finally, so a failing change does not leave the tree
		// frozen.
		treeControl.setRedraw(false);
		try {
			change.run();
		} finally {
			treeControl.setRedraw(true);
		}
	}

	public void expand(boolean recursively) {
		for (Object element : selectedElements()) {
			// ALL_LEVELS opens the whole subtree, but only the selected DocumentNodes themselves
			// are tracked, not their descendants.
			treeViewer.expandToLevel(element, recursively ? TreeViewer.ALL_LEVELS : 1);
			if (element instanceof DocumentNode) {
				setNodeExpanded((DocumentNode) element, true);
			}
		}
	}

	public void collapse(boolean recursively) {
		for (Object element : selectedElements()) {
			// As in expand, only the selected nodes are marked collapsed in the tracker.
			treeViewer.collapseToLevel(element, recursively ? TreeViewer.ALL_LEVELS : 1);
			if (element instanceof DocumentNode) {
				setNodeExpanded((DocumentNode) element, false);
			}
		}
	}

	/** Expands the documents again as the tree settings of these results remember them. */
	public void restoreState() {
		if (documents != null) {
			state.restoreExpanded(treeViewer, documents);
		}
	}

	private void loadState(DocumentContainer container) {
		// Without a container or a view context there is no key to look up, so nothing is loaded.
		if (container == null || viewContext == null) {
			return;
		}
		// Stored state of any other kind is ignored.
		ViewState stored = SETTINGS.getProperty(viewContext, container);
		if (stored instanceof DocsTreeViewState treeState) {
			if (treeState.getExpandedState() != null) {
				state.setExpandedNodes(treeState.getExpandedState());
			}
			// A null value here means the global key order.
			order = treeState.getSelectedNode();
		}
	}

	private void saveState() {
		// Nothing is written when nothing changed, no results are shown or there is no context to
		// store under.
		if (!stateDirty || documents == null || viewContext == null) {
			return;
		}
		DocsTreeViewState treeState = new DocsTreeViewState();
		// The map is copied, so later tracking changes do not alter the saved state; LinkedHashMap
		// keeps the tracker's iteration order.
		treeState.setExpandedState(new LinkedHashMap(state.getExpandedNodes()));
		treeState.setSelectedNode(order);
		SETTINGS.setProperty(viewContext, documents, treeState);
		stateDirty = false;
	}

	boolean isStateDirty() {
		return stateDirty;
	}

	// ---- selection ----

	private List<Object> selectedElements() {
		// Lists every selected element, including ones that are not DocumentNodes.
		return ((IStructuredSelection) treeViewer.getSelection()).toList();
	}

	public DocumentNode getSelectedItem() {
		Object first = ((IStructuredSelection) treeViewer.getSelection()).getFirstElement();
		// When the first selected element is not a DocumentNode, null is returned even if later
		// ones are.
		return first instanceof DocumentNode ? (DocumentNode) first : null;
	}

	public List getSelectedItems() {
		// Keeps only the DocumentNode elements of the selection.
		List result = new ArrayList();
		for (Object element : selectedElements()) {
			if (element instanceof DocumentNode) {
				result.add(element);
			}
		}
		return result;
	}

	public List getSelectedNodes() {
		return getSelectedItems();
	}

	/** The documents shown as rows. */
	public List getVisibleItems() {
		// A new list each call, so callers may change it freely.
		return documents == null ? new ArrayList() : new ArrayList(documents.getDocuments());
	}

	/** The number of selected rows. */
	public int getItemCount() {
		return getSelectedItems().size();
	}

	public CollectionFeatures getSelectionState() {
		return SelectionFeatures.of(controller, getSelectedItems(), false);
	}

	public void selectItem(DocumentNode node) {
		if (node == null) {
			// Null clears the selection.
			treeViewer.setSelection(StructuredSelection.EMPTY);
			return;
		}
		// Passing true also scrolls the row into view.
		treeViewer.setSelection(new StructuredSelection(node), true);
	}

	public void selectItemsIn(DocumentNode parent, List siblings) {
		// The parent is expanded first so the siblings have tree items and can be selected.
		treeViewer.setExpandedState(parent, true);
		treeViewer.setSelection(new StructuredSelection(siblings), true);
	}

	public void selectAll() {
		// Selecting on the SWT widget sends no selection event, so the viewer listener does not
		// fire and the controller is told here.
		treeViewer.getTree().selectAll();
		controller.updateSelectionInfo();
	}

	public void navigateToFirstRow() {
		// Only top-level rows, the documents, count; an empty tree leaves the selection unchanged.
		TreeItem[] items = treeViewer.getTree().getItems();
		if (items.length > 0) {
			treeViewer.getTree().setSelection(items[0]);
			controller.updateSelectionInfo();
		}
	}

	public void navigateToLastRow() {
		TreeItem[] items = treeViewer.getTree().getItems();
		if (items.length > 0) {
			// The last document row, not the deepest visible node.
			treeViewer.getTree().setSelection(items[items.length - 1]);
			controller.updateSelectionInfo();
		}
	}

	// ---- the widget ----

	public Control getControl() {
		return treeViewer.getTree();
	}

	public Tree getTree() {
		return treeViewer.getTree();
	}

	public TreeViewer getViewer() {
		return treeViewer;
	}

	public Menu getMenu() {
		return menu;
	}

	/** Adds a listener to the context menu, which rebuilds it when it opens. */
	public void addActionListener(MenuListener listener) {
		menu.addMenuListener(listener);
	}

	public void setFocusListener(FocusListener listener) {
		treeViewer.getTree().addFocusListener(listener);
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	public boolean isEditable() {
		return editable;
	}

	public SearchBar getSearchBar() {
		return searchBar;
	}

	public boolean isReady() {
		// Both the composite and the tree must still be alive.
		return !isDisposed() && !treeViewer.getTree().isDisposed();
	}

	@Override
	public void prepare() {
		treeViewer.refresh();
	}

	@Override
	public boolean canShow() {
		return documents != null;
	}

	@Override
	public void setVisibleState(boolean visible) {
		setVisible(visible);
	}

	// ---- find ----

	/** Marks the values containing the text and selects the first one; returns how many match. */
	int find(String text, boolean caseSensitive) {
		// Without results nothing is searched and marks from an earlier search are left alone.
		if (documents == null) {
			return 0;
		}
		List<DocumentNode> matches = new ArrayList<>();
		// Every node of every document is visited, so nodes that no longer match have their marks
		// cleared.
		for (Object item : documents.getDocuments()) {
			if (item instanceof DocumentNode) {
				mark((DocumentNode) item, text, caseSensitive, matches);
			}
		}
		// Refreshes the labels so the new marks show.
		treeViewer.refresh(true);
		for (DocumentNode match : matches) {
			DocumentNode parent = match.getParent();
			if (parent != null) {
				// expandToLevel also expands the parent's ancestors, so each match becomes
				// visible; for a match under a.b, both a and b are opened.
				treeViewer.expandToLevel(parent, 1);
			}
		}
		if (!matches.isEmpty()) {
			// Matches are collected document by document in depth-first order, so the first hit in
			// that order is selected and revealed.
			treeViewer.setSelection(new StructuredSelection(matches.get(0)), true);
		}
		return matches.size();
	}

	static void mark(DocumentNode node, String text, boolean caseSensitive, List<DocumentNode> matches) {
		boolean container = node instanceof MessageNode || node instanceof DocumentElement;
		// A null or empty text never matches, so searching for "" clears all marks. MessageNode
		// and DocumentElement nodes never match themselves, but their children are still searched.
		boolean hit = text != null && !text.isEmpty() && !container && node.containsText(text, caseSensitive);
		node.setMarked(hit);
		// The description holds the search text on hits and is emptied on all other nodes.
		node.setDescription(hit ? text : "");
		node.setLocked(caseSensitive);
		if (hit) {
			matches.add(node);
		}
		// Recursion visits each node before its children, which fixes the order of the matches
		// list.
		for (DocumentNode child : node.getChildren()) {
			mark(child, text, caseSensitive, matches);
		}
	}

	/** Whether the selection is painted in the selection colours. */
	static final class SelectionTracker {
		/**
		 * Set from the tree's focus events and read when the selection is painted.
		 */
		private boolean active;

		boolean isActive() {
			return active;
		}

		void setActive(boolean active) {
			this.active = active;
		}
	}
}
