/*
 * Builds the Connection Manager's filter field, root combo and three-column tree, whose content,
 * visibility and matching all come from CompassTreeFilter. Typing sets the filter's pattern and
 * refreshes the viewer, and the combo's choice is handled by TypeFilterListener. The panel
 * subscribes to the store, and each change schedules a refresh on the UI thread; the subscription
 * is removed on dispose. The owner adds behaviour through setters: the selection, activate, delete
 * and menu callbacks default to no-ops, and both colour hooks start as null. The selection helpers
 * look up entries by cache key and expand their parents before selecting or opening them.
 */
package app.utils.connman;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;

import app.queries.tree.ConnectionEntryNode;
import app.queries.tree.TreeNode;
import app.share.QuickShareRecipient;
import t3.utils.gui.FilterOptions;
import t3.utils.gui.icons.IconRegistry;

/**
 * The tree of the Connection Manager: the saved connections and folders of one store under the roots
 * of the resource tree, with a filter text and a combo that shows one root only. Columns: name,
 * server and last access.
 */
public class FilterPanel extends Composite {

	/**
	 * Last access times are shown in the local time zone to the minute, as year-month-day
	 * hour:minute.
	 */
	private static final DateTimeFormatter LAST_ACCESSED = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault());

	final Combo typeCombo;
	final CompassTreeFilter treeFilter;
	final TreeViewer viewer;
	private final Text filterText;
	private final ConnectionStore store;

	private BiFunction<Object, Color, Color> colorOverride;
	private Function<Object, Color> colorProvider;
	/**
	 * The no-op defaults let the tree's listeners call these callbacks before the owner has set
	 * any of them.
	 */
	private Consumer<Boolean> selectionListener = b -> {};
	private Runnable onActivate = () -> {};
	private Runnable onDelete = () -> {};
	private Consumer<Menu> menuFiller = m -> {};
	/** Shows the list again after each change of the store. */
	private final Runnable storeListener = this::refreshLater;

	public FilterPanel(Composite parent, ConnectionStore store) {
		super(parent, SWT.NONE);
		this.store = store;
		// Two columns: the filter field and the combo share the first row, and the tree spans
		// both.
		setLayout(new GridLayout(2, false));

		filterText = new Text(this, SWT.BORDER | SWT.SEARCH | SWT.ICON_CANCEL);
		filterText.setMessage("Filter connections");
		filterText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		typeCombo = new Combo(this, SWT.READ_ONLY);

		Tree tree = new Tree(this, SWT.MULTI | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER);
		tree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		tree.setHeaderVisible(true);
		// These are the default widths; setColumnWidths later matches columns by their header
		// text.
		for (String[] column : new String[][] { { "Name", "260" }, { "Server", "260" }, { "Last accessed", "130" } }) {
			TreeColumn treeColumn = new TreeColumn(tree, SWT.LEFT);
			treeColumn.setText(column[0]);
			treeColumn.setWidth(Integer.parseInt(column[1]));
		}
		viewer = new TreeViewer(tree);
		// Hash lookup makes mapping elements to tree items faster, but it relies on the nodes'
		// equals and hashCode.
		viewer.setUseHashlookup(true);
		// The share recipient depends on the store type: MongoDB connections for a
		// MongoConnectionManager, SQL connections for any other store.
		treeFilter = new CompassTreeFilter(viewer, new FilterOptions(),
				store instanceof MongoConnectionManager ? QuickShareRecipient.MONGODB_CONNECTION : QuickShareRecipient.SQL_CONNECTION);
		viewer.setContentProvider(treeFilter);
		viewer.setLabelProvider(new NodeLabelProvider());
		// Visibility is left entirely to treeFilter, so both the pattern and the chosen root
		// decide what is shown.
		viewer.addFilter(new ViewerFilter() {
			@Override
			public boolean select(Viewer v, Object parentElement, Object element) {
				return treeFilter.isVisible(element);
			}
		});
		// The roots are built before setInput, so the viewer finds content the first time it asks.
		treeFilter.reload();
		viewer.setInput(treeFilter);

		typeCombo.add("All");
		// Index 0 is "All", and index i is root i-1 in the order getRootNodes returned at
		// construction; the list is filled only here.
		treeFilter.getRootNodes().forEach(root -> typeCombo.add(root.getName()));
		typeCombo.select(0);
		typeCombo.addSelectionListener(new TypeFilterListener(this));

		filterText.addModifyListener(e -> {
			treeFilter.setPattern(filterText.getText());
			applyFilter();
		});
		viewer.addSelectionChangedListener(e -> selectionListener.accept(true));
		viewer.addDoubleClickListener(e -> {
			TreeNode node = getSelectedNode();
			// Only a connection leaf triggers onActivate; any other node, such as a folder, is
			// opened or closed instead.
			if (node instanceof ConnectionEntryNode entry && !entry.isFolder()) {
				onActivate.run();
			} else if (node != null) {
				viewer.setExpandedState(node, !viewer.getExpandedState(node));
			}
		});
		tree.addListener(SWT.KeyDown, e -> {
			if (e.keyCode == SWT.DEL) {
				onDelete.run();
			}
		});
		Menu menu = new Menu(tree);
		// The menu is filled each time it is about to show, so its items can follow the current
		// selection.
		menu.addListener(SWT.Show, e -> menuFiller.accept(menu));
		tree.setMenu(menu);
		store.addChangeListener(storeListener);
		// Unsubscribing keeps the store from scheduling refreshes for a disposed panel.
		addDisposeListener(e -> store.removeChangeListener(storeListener));
	}

	private void refreshLater() {
		if (!isDisposed()) {
			// asyncExec runs refresh later on the UI thread, so the store may call this from a
			// non-UI thread; refresh checks disposal again because the panel may be gone by then.
			getDisplay().asyncExec(this::refresh);
		}
	}

	public CompassTreeFilter getNavigator() {
		return treeFilter;
	}

	public TreeViewer getViewer() {
		return viewer;
	}

	public Tree getTree() {
		return viewer.getTree();
	}

	public TreeColumn[] getColumns() {
		return getTree().getColumns();
	}

	public void setColumnWidths(Map<String, Integer> widths) {
		if (widths == null) {
			return;
		}
		for (TreeColumn column : getColumns()) {
			Integer width = widths.get(column.getText());
			// Missing names, null and non-positive widths leave the column as it is.
			if (width != null && width > 0) {
				column.setWidth(width);
			}
		}
	}

	/** Nodes matched by a rule: their text colour from the colour shown otherwise. */
	public void setColorOverride(BiFunction<Object, Color, Color> colorOverride) {
		this.colorOverride = colorOverride;
	}

	/** The background colour of a node (null: the connection's own colour, if any). */
	public void setColorProvider(Function<Object, Color> colorProvider) {
		this.colorProvider = colorProvider;
	}

	public void setSelectionListener(Consumer<Boolean> selectionListener) {
		this.selectionListener = selectionListener;
	}

	/** Runs on a double click (or Enter) on a connection; on a folder these open or close it. */
	public void setOnActivate(Runnable onActivate) {
		this.onActivate = onActivate;
	}

	public void setOnDelete(Runnable onDelete) {
		this.onDelete = onDelete;
	}

	/** Fills the context menu each time it opens. */
	public void setMenuFiller(Consumer<Menu> menuFiller) {
		this.menuFiller = menuFiller;
	}

	/** Reads the saved list in the background, then shows it again; completes once shown. */
	public CompletableFuture<Void> loadAsync() {
		CompletableFuture<Void> shown = new CompletableFuture<>();
		Display display = getDisplay();
		// getAllNodes runs on the common pool. whenComplete runs whether the load succeeded or
		// not, so the returned future always completes, without a reload when the panel is
		// disposed.
		CompletableFuture.runAsync(store::getAllNodes).whenComplete((r, e) -> display.asyncExec(() -> {
			if (!isDisposed()) {
				reload();
			}
			shown.complete(null);
		}));
		return shown;
	}

	/** Builds the roots anew. */
	public void reload() {
		treeFilter.reload();
		viewer.refresh();
	}

	/** Reads the children of the roots again. */
	public void refresh() {
		if (isDisposed()) {
			return;
		}
		// The open folders are saved before the filter re-reads its data and set again afterwards,
		// so the user's expansion state survives.
		Object[] expanded = viewer.getExpandedElements();
		treeFilter.refresh();
		viewer.refresh();
		viewer.setExpandedElements(expanded);
	}

	/** Shows the tree for the filter text: the matches expanded, or the former state back. */
	public void applyFilter() {
		viewer.refresh();
		treeFilter.getChildCount();
	}

	public void selectFirstMatch() {
		treeFilter.selectFirstMatch();
	}

	/** Opens the folders with these keys (ids of saved entries). */
	public void setKeys(Set<String> keys) {
		// Parents are opened first, because a node can only be opened once it can be seen.
		for (ConnectionEntryNode node : findNodes(keys)) {
			expandTo(node);
			viewer.setExpandedState(node, true);
		}
	}

	/** Selects the saved entries with these keys. */
	public void setSelectedKeys(Set<String> keys) {
		List<ConnectionEntryNode> nodes = findNodes(keys);
		nodes.forEach(this::expandTo);
		// Passing true scrolls the tree so the selection can be seen; unknown keys are skipped, so
		// an empty set clears the selection.
		viewer.setSelection(new StructuredSelection(nodes), true);
	}

	public void selectNodes(Collection<ConnectionDescriptor> nodes) {
		// The id strings act as keys because findNodes compares them with each node's cache key.
		setSelectedKeys(nodes.stream().map(ConnectionDescriptor::getIdString).collect(Collectors.toSet()));
	}

	/** Shows and selects a saved entry. */
	public void revealNode(ConnectionDescriptor node) {
		refresh();
		setSelectedKeys(Set.of(node.getIdString()));
		selectionListener.accept(true);
	}

	private List<ConnectionEntryNode> findNodes(Set<String> keys) {
		// A linear scan over every node of the filter, including ones the pattern hides.
		return treeFilter.allNodes().stream()
				.filter(ConnectionEntryNode.class::isInstance)
				.map(ConnectionEntryNode.class::cast)
				.filter(node -> keys.contains(node.getCacheKey()))
				.collect(Collectors.toList());
	}

	private void expandTo(TreeNode node) {
		List<TreeNode> parents = new ArrayList<>();
		for (TreeNode parent = node.getParent(); parent != null; parent = parent.getParent()) {
			// Inserting at 0 orders the chain from the root down: for root > A > B > node, the
			// list becomes [root, A, B], so each parent is opened before its child.
			parents.add(0, parent);
		}
		parents.forEach(parent -> viewer.setExpandedState(parent, true));
	}

	public TreeNode getSelectedNode() {
		// Only the first selected element counts; an empty selection or a non-TreeNode gives null.
		return viewer.getStructuredSelection().getFirstElement() instanceof TreeNode node ? node : null;
	}

	/** The selected saved entries (connections and folders). */
	public List<ConnectionDescriptor> getSelectedItems() {
		List<ConnectionDescriptor> result = new ArrayList<>();
		for (Object element : viewer.getStructuredSelection().toList()) {
			if (element instanceof ConnectionEntryNode entry) {
				// The store's current descriptor with the same id is preferred, so changes made
				// since the tree was built are returned; the node's own descriptor is used when
				// the store has none.
				ConnectionDescriptor current = store.findNode(entry.getDescriptor().getId());
				result.add(current != null ? current : entry.getDescriptor());
			}
		}
		return result;
	}

	/** The first selected saved entry, or null. */
	public ConnectionDescriptor getSelection() {
		List<ConnectionDescriptor> items = getSelectedItems();
		return items.isEmpty() ? null : items.get(0);
	}

	private final class NodeLabelProvider extends LabelProvider implements ITableLabelProvider, ITableColorProvider {

		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			return columnIndex == 0 && element instanceof TreeNode node && node.getIcon() != null ? IconRegistry.getImage(node.getIcon()) : null;
		}

		@Override
		public String getColumnText(Object element, int columnIndex) {
			if (!(element instanceof TreeNode node)) {
				return "";
			}
			if (columnIndex == 0) {
				return node.getName();
			}
			// The server and last access columns stay blank for folders and for nodes that are not
			// saved entries.
			if (!(node instanceof ConnectionEntryNode entry) || entry.isFolder()) {
				return "";
			}
			ConnectionDescriptor descriptor = entry.getDescriptor();
			if (columnIndex == 1) {
				return descriptor.getDisplayHost();
			}
			// Any column index above 1 is treated as the last access column.
			return descriptor.getLastAccessed() == null ? "" : LAST_ACCESSED.format(descriptor.getLastAccessed());
		}

		@Override
		public Color getForeground(Object element, int columnIndex) {
			// The override is given null as the colour otherwise shown, and a null result keeps
			// the default.
			return colorOverride == null ? null : colorOverride.apply(element, null);
		}

		@Override
		public Color getBackground(Object element, int columnIndex) {
			Color color = colorProvider == null ? null : colorProvider.apply(element);
			// The connection's own colour, looked up by id, is used only for connections, never
			// folders, and only when the provider gave none.
			if (color == null && element instanceof ConnectionEntryNode entry && !entry.isFolder()) {
				color = ColorPreferenceStore.forUuid(entry.getDescriptor().getId()).get();
			}
			return color;
		}
	}
}
