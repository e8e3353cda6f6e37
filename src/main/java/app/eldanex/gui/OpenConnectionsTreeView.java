/*
 * Shows the open server connections as a tree and routes what the user does on its nodes to the
 * application window. The view is made by open(), which first tries to rebuild it from state saved
 * under treeKey and otherwise builds and registers a new one. The constructor hands this view, the
 * shared model, the tree and its viewer to a set of helper objects, then installs listeners that
 * call back into them. Most actions read the selected nodes through getSelectedData() and act on
 * the first one. State is saved and restored through stateManager.
 */
package app.eldanex.gui;

import static app.utils.PlatformUtils.isMac;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.math3.util.Pair;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;

import t3.eldanex.gui.storedfunctions.FunctionManagerPanel;
import app.utils.DifferenceLists;
import app.utils.ObjectTransfer;
import app.utils.PlatformUtils;
import org.apache.commons.lang3.ArrayUtils;
import t3.utils.connlist.CollectionNode;
import t3.utils.connlist.ColorableItem;
import t3.utils.connlist.InfoLabelItem;
import t3.utils.connlist.ConnectionGroup;
import t3.utils.connlist.ConnectionTreeNode;
import t3.utils.connlist.LazyLoader;
import t3.utils.connlist.ProcedureNode;
import t3.utils.connlist.TreeViewerHolder;
import t3.utils.connlist.folders.FunctionsNode;
import app.utils.connman.MongoServerConnection;
import t3.utils.gui.connection.MessageDialogs;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.gui.theming.ThemeSettings;
import t3.utils.actions.ShortcutBinder;
import t3.utils.shortcuts.ShortcutTable;
import t3.utils.state.CompositeBase;
import t3.utils.state.CompositeKind;
import t3.utils.state.Restorable;
import t3.utils.state.CompositeRegistry;
import t3.utils.accessibility.AccessibilityUtil;
import t3.utils.settings.AiSettingsChecker;
import t3.utils.settings.keys.SettingKey;
import t3.utils.swt.SwtUtils;

public final class OpenConnectionsTreeView extends TreeViewerHolder implements Restorable {

    private final AppWindow appWindow;
    /**
     * Shared with labelProvider, the copy/paste, drag, menu and menu-state helpers and the
     * shortcut builder, so they all work on the same connection model; getConnectionModel() hands
     * it out too.
     */
    private final ServiceLocator model = new ServiceLocator();
    /**
     * Turns tree node data into node info or connection groupings for getSelectedValue,
     * getNodeInfo and getSelectionPair.
     */
    private final NodeInfoResolver valueFormatter = new NodeInfoResolver();
    final ItemListFilter labelProvider = new ItemListFilter(model);

    /**
     * One router is passed to both actionHandler and filterHandler, so both send their events
     * through the same object.
     */
    private final TreeEventRouter treeSupport;
    private final ExportActions dataLoader;
    final CollectionCopyActions selectionHandler;
    private final CopyPasteHandler contextMenuController;
    final ConnectionTreeCopier dragHandler;
    private final ConnectionTreeMenuBuilder menuBuilder;
    final SelectionActions keyHandler;
    private final NodeActionHandler actionHandler;
    private final ObjectMenuStateResolver statusProvider;
    final SelectedItemActions dropHandler;
    final ItemPropertyActions expansionHandler;
    private final TreeStateUpdater itemFinder;
    final TreeStatsTooltip refresher;
    private final TreeActionHandler filterHandler;
    final IndexCopyPasteHandler searchHandler;
    final TreeNodeActions sortHandler;
    final ObjectActions groupHandler;
    final ActionRelay selectionTracker;
    private final TreeStateStore stateManager;

    /**
     * Not final and package-visible; getHistory() returns this same instance, not a copy.
     */
    IndexCollection history = new IndexCollection();

    /**
     * Read once, when the view is built, and passed to the menu builder.
     */
    private final String toolbarTitle = AiSettingsChecker.getInstance().getValue(SettingKey.GlobalToolbar);

    /**
     * A custom theme takes one icon on every platform; otherwise macOS gets its own variant and
     * all other platforms share the Windows one.
     */
    Image annotationImage = IconRegistry.getImage(ThemeSettings.INSTANCE.isCustomTheme() ? IconKey.ElementAnnotation : isMac() ? IconKey.ElementAnnotationMac : IconKey.ElementAnnotationWin);
    /**
     * Cached so the paint listener can centre the icon vertically without asking the image for its
     * size on each item.
     */
    Rectangle annotationBounds = annotationImage.getBounds();
    /**
     * Passed to both the menu builder and the action handler, so both use the same identifier for
     * this tree.
     */
    private final String treeId = "connectionTree";

    /**
     * The keys "parent" and "appWindow" must match the ones the state constructor reads. Only a
     * newly built view is registered here; a restored view is returned as it is.
     */
    public static OpenConnectionsTreeView open(Composite parent, AppWindow appWindow) {
        CompositeBase state = CompositeRegistry.getInstance().getSavedState(treeKey);
        OpenConnectionsTreeView tendencyTree = Restorable.restore(OpenConnectionsTreeView.class, state, new CompositeKind("parent", parent, "appWindow", appWindow));
        if (tendencyTree == null) {
            tendencyTree = new OpenConnectionsTreeView(parent, appWindow);
            tendencyTree.registerRestorable();
        }
        return tendencyTree;
    }

	/**
	 * super(parent) creates tree and treeViewer, which every later line uses. All helpers are
	 * created before any listener is installed, because the listeners get this view and call into
	 * the helpers.
	 */
	private OpenConnectionsTreeView(Composite parent, AppWindow appWindow) {
		super(parent);
        // Tags the tree widget with a component identifier under a fixed data key.
        tree.setData("@@_3T_COMPONENT_ID_@@", "OPEN_CONNECTIONS_TREE");

        // SWT returns null for a scroll bar the tree lacks, hence the Optional.
        Optional.ofNullable(tree.getHorizontalBar()).ifPresent(bar -> bar.setVisible(false));

		((RestrictedTreeViewer) treeViewer).setSortMode(SortMode.INSERTION_ORDER);
		this.appWindow = appWindow;

		treeSupport = new TreeEventRouter(appWindow);
		dataLoader = new ExportActions(this, appWindow);
		selectionHandler = new CollectionCopyActions(this, tree);
        contextMenuController = new CopyPasteHandler(this, appWindow, model, tree, treeViewer);
		dragHandler = new ConnectionTreeCopier(this, model, tree);
		menuBuilder = new ConnectionTreeMenuBuilder(this, appWindow, model, treeId, toolbarTitle);
        keyHandler = new SelectionActions(this, appWindow);
		actionHandler = new NodeActionHandler(this, appWindow, treeSupport, treeViewer, treeId);
		statusProvider = new ObjectMenuStateResolver(this, model);
		dropHandler = new SelectedItemActions(this, appWindow);
		expansionHandler = new ItemPropertyActions(this, treeViewer, appWindow.getFonts(), appWindow.getColours());
		itemFinder = new TreeStateUpdater(tree, treeViewer);
        filterHandler = new TreeActionHandler(this, appWindow, treeSupport, tree);
        searchHandler = new IndexCopyPasteHandler(this, appWindow, tree);
        sortHandler = new TreeNodeActions(this, appWindow);
        groupHandler = new ObjectActions(this, appWindow);
        // Must come after itemFinder, which it is given.
        selectionTracker = new ActionRelay(this, itemFinder);
        stateManager = new TreeStateStore(this, appWindow, treeViewer);
        refresher = new TreeStatsTooltip(tree);
		// The shortcut table is built from the same model and viewer the menus use and is then
		// bound to the tree.
		ShortcutTable shortcuts = new ShortcutsBuilder(this, appWindow, model, treeViewer).buildMenu();
		ShortcutBinder.install(tree, shortcuts);
		registerTreeListener();
		registerMouseListener();
		registerFocusListeners();
        refresher.installListeners();
		registerDragSupport();
		registerPaintListener();
		registerMacScrollListeners();
        // Brings the window's actions in line with the tree before the user has selected anything.
        WindowOpener.dispatchAction(appWindow, appWindow.getTabFolder());

        AccessibilityUtil.addOpenConnectionTreeSupport(tree);
    }

    private void registerTreeListener() {
        tree.addTreeListener(new TreeRefreshListener(this));
    }

    private void registerMouseListener() {
        tree.addMouseListener(new TreeMouseListener(this));
    }

    private void registerFocusListeners() {
        tree.addFocusListener(new CollectionFocusAdapter(this));
        tree.addSelectionListener(new WindowSelectionListener(this));
    }

    private void registerDragSupport() {
        // A drag may move or copy. The DragSourceItem gets getSelectedConnections as a supplier,
        // so it reads the selection when the drag starts, not when support is installed.
        int operations = DND.DROP_MOVE | DND.DROP_COPY;
        Transfer[] transferTypes = new Transfer[] {TextTransfer.getInstance()};
        treeViewer.addDragSupport(operations, transferTypes, new DragSourceItem(this, ObjectTransfer.DEFAULT, this::getSelectedConnections));
    }

    // Draws the annotation marker after items that carry an annotation
    private void registerPaintListener() {
        tree.addListener(SWT.PaintItem, event -> {
            Object data = event.item.getData();

            if (data instanceof ColorableItem) {
                if (((ColorableItem)data).getAnnotation() != null) {
                    // Places the icon just past the item's drawn content. For example, x 20 and
                    // width 100 give 120, or 135 on Linux, which adds 15 pixels.
                    int col1Width = event.x + event.width + (PlatformUtils.isLinux() ? 15 : 0);
                    // Centres the icon in the row: a 20-pixel row and a 16-pixel icon give an
                    // offset of 2. An icon taller than the row gives a negative value, which
                    // Math.max turns into 0, so the icon is top-aligned.
                    int y = event.y + Math.max(0, (event.height - annotationBounds.height) / 2);
                    event.gc.drawImage(annotationImage, col1Width, y);
                }
            }
        });
    }

    // On macOS the tree is redrawn whenever it scrolls
    private void registerMacScrollListeners() {
        if (isMac()) {
            ScrollBar verticalBar = tree.getVerticalBar();
            if (verticalBar != null) {
                verticalBar.addListener(SWT.Selection, this::redrawOnScroll);
            }
            ScrollBar horizontalBar = tree.getHorizontalBar();
            if (horizontalBar != null) {
                horizontalBar.addListener(SWT.Selection, this::redrawOnScroll);
            }
            tree.addListener(SWT.MouseWheel, this::redrawOnScroll);
        }
    }

    /**
     * The stats tooltip is hidden first because the row it described has moved; then the whole
     * tree is repainted.
     */
    private void redrawOnScroll(Event e) {
        refresher.hideTooltip();
		tree.redraw();
	}

    /**
     * Runs the full constructor with the widgets from params, then applies the saved descriptor,
     * so every helper exists before restoreState uses it.
     */
    OpenConnectionsTreeView(OpenConnectionsTreeDescriptor state, CompositeKind params) {
        this((Composite)params.get("parent"), (AppWindow)params.get("appWindow"));
        stateManager.restoreState(state);
    }

	/**
	 * The viewer is refreshed before updateTree recomputes menus from the new selection.
	 * notifyStateChanged comes last, so listeners see the refreshed tree.
	 */
	public void refreshTree(boolean setFocus) {
        treeViewer.refresh();
        if (setFocus) {
            treeViewer.getTree().setFocus();
        }
        updateTree();
        notifyStateChanged();
	}

    public void updateMenus() {
		contextMenuController.handleCopyPaste();
	}

    /**
     * Acts only when the first selected node is a collection node; any other selection is ignored
     * silently.
     */
    void refreshConnection() {
        Object selected = getFirstSelected();
        if (selected instanceof CollectionNode) {
            refreshDatabase((CollectionNode) selected);
        }
    }

    /**
     * A stored-procedure node opens the panel only when it is openable; a functions folder opens
     * it for the whole folder. Every other case, including a procedure that cannot be opened,
     * returns null.
     */
    public FunctionManagerPanel getSelectionDetails() {
        Object selected = getFirstSelected();
		if (selected instanceof t3.utils.connlist.ProcedureNode) {
            t3.utils.connlist.ProcedureNode procNode = (t3.utils.connlist.ProcedureNode) selected;
			if (procNode.isOpenable()) {
				return StoredFunctionsOpener.openStoredFunctions(appWindow, procNode);
			}
        } else if (selected instanceof FunctionsNode || selected instanceof ProcedureNode) {
            return StoredFunctionsOpener.openStoredFunctions(appWindow, selected);
		}
		return null;
	}

	/**
	 * With nothing selected nothing happens. Otherwise the first node goes through the same
	 * onItemActivated hook the base class uses.
	 */
	public void activateSelection() {
        Object selected = getFirstSelected();
		if (selected == null) {
			return;
		}
		onItemActivated(selected);
	}

    @Override
    protected void onItemActivated(Object selected) {
		actionHandler.handleAction(selected);
	}

    /**
     * A collection opens in a tab with the given view name; a view node opens through openView,
     * which ignores that name. Any other selection shows a hint dialog and gives focus back to the
     * tree.
     */
    public void openCollection(String view) {
        Object selected = getFirstSelected();
        if (selected instanceof t3.utils.connlist.CollectionNode) {
            t3.utils.connlist.CollectionNode collection = (t3.utils.connlist.CollectionNode) selected;
            openCollectionTab(collection, view);
        } else if (selected instanceof t3.utils.connlist.ViewNode) {
            t3.utils.connlist.ViewNode collectionView = (t3.utils.connlist.ViewNode) selected;
            openView(collectionView);
		} else {
            MessageDialogs.showInfo(tree.getShell(), "Open Collection", "Please select a collection or view in the connection tree in the left-hand pane.");
			tree.setFocus();
		}
	}

    /**
     * A null or unavailable collection is skipped without a message. The group names the
     * connection, database and collection, with null as its last value.
     */
    void openCollectionTab(t3.utils.connlist.CollectionNode collection, String view) {
		if (collection == null || collection.isUnavailable()) return;

		MongoServerConnection connection = collection.getConnection();
        ConnectionGroup connGroup = new ConnectionGroup(connection, collection.getDatabaseName(), collection.getName(), null);
		appWindow.openView(connGroup, view);
	}

	/**
	 * Same target as openCollectionTab, but opened through openCollectionFor. A non-collection
	 * selection is ignored without a dialog.
	 */
	void openCollectionInPlace() {
        Object selected = getFirstSelected();
        if (selected instanceof t3.utils.connlist.CollectionNode) {
            t3.utils.connlist.CollectionNode collection = (t3.utils.connlist.CollectionNode) selected;
            if (!collection.isUnavailable()) {
				ConnectionGroup connGroup = new ConnectionGroup(collection.getConnection(), collection.getDatabaseName(), collection.getName(), null);
				appWindow.openCollectionFor(connGroup);
			}
		}
	}

    public void openSelectedView() {
        Object selected = getFirstSelected();
        if (selected instanceof t3.utils.connlist.ViewNode) {
            t3.utils.connlist.ViewNode view = (t3.utils.connlist.ViewNode) selected;
            openView(view);
		}
		
	}

    /**
     * The view opens against its connection and database, together with its view definition.
     */
    void openView(t3.utils.connlist.ViewNode view) {
		if (view == null || view.isUnavailable()) return;
		appWindow.openConnectionView(new ActionTarget(view.getConnection(), view.getDatabaseName()), view.getViewDefinition());
	}

	/**
	 * Same target as openView, but opened through openConnectionViewFor.
	 */
	void openViewTab() {
        Object selected = getFirstSelected();
        if (selected instanceof t3.utils.connlist.ViewNode) {
            t3.utils.connlist.ViewNode view = (t3.utils.connlist.ViewNode) selected;
			if (view.isUnavailable()) return;
			appWindow.openConnectionViewFor(new ActionTarget(view.getConnection(), view.getDatabaseName()), view.getViewDefinition());
		}
	}

    /**
     * Works only on exactly one selected node; with none or several, toNodeInfo receives null.
     */
    public DifferenceLists getSelectedValue() {
        return valueFormatter.toNodeInfo(getSingleSelected());
	}

    /** What the tree item stands for: its connection and, as far as they apply, database and collection. */
    DifferenceLists getNodeInfo(Object data) {
        return valueFormatter.toNodeInfo(data);
    }

    /**
     * The selected data, grouped by the connection each node belongs to.
     */
    public Pair getSelectionPair() {
        return valueFormatter.groupByConnection(getSelectedData());
    }

	public void reloadWindow() {
        appWindow.openImport();
    }

	public void refresh() {
        dataLoader.exportSelected();
	}

	/**
	 * The names of the collections, views, functions and procedures of the selected databases. A
	 * selected database that is not loaded yet ends it with an IllegalStateException that asks to
	 * refresh or expand it.
	 */
	public List getCollections() {
		// Keyed by database name. Two selected databases with the same name on different servers
		// therefore share a key, and collectNames replaces the first one's list with the second's.
		// The result follows HashMap order, not selection order.
		HashMap map = new HashMap();
		Object[] selected = getSelectedData();
		if (selected != null) {
			for (Object item : selected) {
				if (item instanceof t3.utils.connlist.DatabaseNode) {
					collectNames((t3.utils.connlist.DatabaseNode) item, map);
				}
			}
		}
		List names = new ArrayList();
		for (Object list : map.values()) {
			names.addAll((List) list);
		}
		return names;
	}

	/**
	 * Returns the list stored for dbName, first putting an empty one into the map when there is
	 * none.
	 */
	private List getOrCreateList(String dbName, HashMap map) {
		List collections = (List)map.get(dbName);
		if (collections == null) {
			collections = new ArrayList<>();
			map.put(dbName, collections);
		}
		return collections;
	}

    /**
     * All three must be loaded, because the names are read from the collections, views, functions
     * and procedures folders.
     */
    private boolean needsRefresh(t3.utils.connlist.DatabaseNode databaseNode) {
        return !databaseNode.isLoaded()
                || !databaseNode.isViewsLoaded()
                || !databaseNode.isProceduresLoaded();
    }

    private void collectNames(t3.utils.connlist.DatabaseNode databaseNode, HashMap map) throws IllegalStateException {
		if (needsRefresh(databaseNode)) {
			// The message names both the database and its server node, so the user knows which
			// node to expand.
			throw new IllegalStateException("Please refresh or expand database '" + databaseNode.getName() + "' @ " + databaseNode.getServerNode().getName()
                    + " first\nin order to read in the database's collections.");
		}
		// Dropping any earlier entry makes the last database seen with this name win.
		map.remove(databaseNode.getName());
		List collections = new ArrayList();
		map.put(databaseNode.getName(), collections);

        // Names are added in folder order: collections, views, functions, then procedures. Nothing
        // removes duplicates, so a name found in two folders appears twice.
        List<t3.utils.connlist.CollectionNode> coll = databaseNode.getCollections().getChildren();
        for (t3.utils.connlist.CollectionNode coll2 : coll) {
            collections.add(coll2.getName());
        }
        List<t3.utils.connlist.ViewNode> views = databaseNode.getViews().getChildren();
        for (t3.utils.connlist.ViewNode view2 : views) {
            collections.add(view2.getName());
        }
        List<t3.utils.connlist.ProcedureNode> funcs = databaseNode.getFunctions().getChildren();
        for (t3.utils.connlist.ProcedureNode func : funcs) {
            collections.add(func.getName());
        }
        List<t3.utils.connlist.ProcedureNode> procs = databaseNode.getProcedures().getChildren();
        for (t3.utils.connlist.ProcedureNode proc : procs) {
            collections.add(proc.getName());
		}
	}

	/**
	 * Reads only the root items, where connection nodes sit. The order is the tree's order.
	 */
	public List getConnections() {
        TreeItem[] nodes = getTree().getItems();
		List connections = new ArrayList();
        for (TreeItem node : nodes) {
            Object item = node.getData();
            if (item instanceof t3.utils.connlist.ConnectionTreeNode) {
                connections.add(((t3.utils.connlist.ConnectionTreeNode) item).getConnection());
            }
        }
		return connections;
	}

    /**
     * Linear scan of the root items that compares ids with Objects.equals and returns null when no
     * connection matches.
     */
    public MongoServerConnection findConnection(UUID id) {
        TreeItem[] nodes = getTree().getItems();
		List dbs = new ArrayList();
        for (TreeItem node : nodes) {
            Object item = node.getData();
            if (item instanceof t3.utils.connlist.ConnectionTreeNode) {
                t3.utils.connlist.ConnectionTreeNode connNode = (t3.utils.connlist.ConnectionTreeNode) item;
                if (Objects.equals(connNode.getConnection().getSettings().getId(), id)) {
                    return connNode.getConnection();
                }
            }
        }
		return null;
	}

    /** Access Manager was switched on or off: the tree's labels and menus follow the new setting. */
    public void setAccessManagerEnabled(boolean enabled) {
        refreshTree(false);
    }

    /**
     * Menu state is recomputed from new ToggleOptions before the window's actions are dispatched
     * again.
     */
    public void updateTree() {
        appWindow.getRootPanel().updateMenuState(new ToggleOptions());
		

        if (ArrayUtils.isEmpty(getSelectedData())) {
            WindowOpener.dispatchAction(appWindow, appWindow.getTabFolder());
		} else {
            WindowOpener.dispatchAction(appWindow, appWindow.getTabFolder());
		}
	}

	/**
	 * Only refreshes the viewer: unlike refreshTree, it neither moves focus, nor updates menus,
	 * nor notifies state listeners.
	 */
	@Override
	public void updateContent() {
		treeViewer.refresh();
	}

	/**
	 * Menu state resolved from the shared model.
	 */
	public ConnectionOptions getLeftModel() {
		return statusProvider.resolveMenuState();
	}

	/**
	 * Menu state derived from the current selection.
	 */
	public ConnectionOptions getRightModel() {
		return statusProvider.computeSelectionState();
	}

	@Override
    protected void populateContextMenu(Menu parent) {
		menuBuilder.populateMenu(parent);
	}

	/**
	 * First closes the connections behind the selection, then refreshes colours with a supplier,
	 * so the colours see the connection list as it is after the closes.
	 */
	void refreshConnections() {
        unregisterSelected(getSelectedData());
		appWindow.getColours().refresh(this::getConnections);
	}

	public void refreshConnectionTree() {
		appWindow.getColours().refresh(this::getConnections);
	}

    /**
     * Lazy-loader placeholders are skipped. Connections are gathered into a set, so two selected
     * collections of one connection close it once, not twice.
     */
    final void unregisterSelected(Object[] selected) {
        Arrays.stream(selected)
                .filter(ColorableItem.class::isInstance)
                .map(ColorableItem.class::cast)
                .filter(o -> !(o instanceof LazyLoader))
                .map(ColorableItem::getConnection)
                .collect(Collectors.toSet())
                .forEach(appWindow.getMongoApp()::closeConnection);
    }

	/**
	 * Every entry in oldConnections must be a MongoServerConnection. Each one not found in
	 * newConnObjs by equals is closed, and then colours are refreshed against the current tree.
	 */
	void syncConnections(List oldConnections, Set newConnObjs) {
		for (Object value : oldConnections) {
            MongoServerConnection conn = (MongoServerConnection) value;
            if (!newConnObjs.contains(conn)) {
				appWindow.getMongoApp().closeConnection(conn);
			}
		}
		appWindow.getColours().refresh(this::getConnections);
	}

	/** Refresh of a connection: its databases are listed again from the server. */
	public void addSelected() {
        Object selected = getFirstSelected();
        if (selected instanceof ColorableItem) {
            // The children are read again from the node's own connection, then the viewer
            // refreshes that subtree, labels included.
            ConnectionTreeNode node = ((ColorableItem) selected).getConnectionTreeNode();
            if (node != null) {
                node.refreshChildren(node.getConnection());
                treeViewer.refresh(node, true);
            }
        }
    }

    /**
     * Closes the connection of the first selected node; with nothing selected, closeConnection
     * receives null.
     */
    public void deleteSelected() {
        Object selected = getFirstSelected();
        MongoServerConnection connection = selected != null ? ((ColorableItem) selected).getConnection() : null;
        appWindow.getMongoApp().closeConnection(connection);
    }

    /**
     * Takes the selection at the time of the call and pairs it with the label provider.
     */
    TreeActionSelection createActionHandler() {
        return new TreeActionSelection(labelProvider, getSelectedData());
    }

    public TreeActionHandler getFilterHandler() {
        return filterHandler;
    }

    public IndexCopyPasteHandler getSearchHandler() {
        return searchHandler;
    }

	public ServiceLocator getConnectionModel() {
		return model;
	}

	public IndexCollection getHistory() {
		return history;
	}

	/**
	 * Null when the tree is disposed. Otherwise it holds one entry per selected item, in selection
	 * order, and an item without data contributes null.
	 */
	public Object[] getSelectedData() {
        if (tree.isDisposed()) {
			return null;
		}
        TreeItem[] items = tree.getSelection();
		if (items == null) {
			return null;
		}
        return Arrays.stream(items).map(Widget::getData).toArray();
	}

    /**
     * Unlike getSelectedData it never returns null. It keeps only colourable nodes and serves as
     * the drag source's supplier.
     */
    public List getSelectedConnections() {
        if (tree.isDisposed()) {
            return new ArrayList();
        }
        TreeItem[] items = tree.getSelection();
        if (items == null) {
            return new ArrayList();
        }
        List result = new ArrayList();
        for (TreeItem item : items) {
            Object selected = item.getData();
            if (selected instanceof t3.utils.connlist.ColorableItem) {
                result.add((t3.utils.connlist.ColorableItem) selected);
            }
        }
        return result;
    }

	/** The tree items selected now; empty when nothing is selected. */
	public TreeItem[] getSelectedItems() {
		return getSelection();
	}

	/**
	 * The first selected node's data, or null when the selection is empty.
	 */
	Object getFirstSelected() {
		Object[] selected = getSelectedData();
		if (selected.length == 0) {
			return null;
		}
		return selected[0];
	}
	
	/**
	 * Null unless exactly one node is selected.
	 */
	Object getSingleSelected() {
		Object[] selected = getSelectedData();
		if (selected.length != 1) {
			return null;
		}
		return selected[0];
	}

    /**
     * Searches the root items through findTreeItem and returns null when the id is not found or
     * the item holds no connection node.
     */
    public MongoServerConnection getConnectionById(UUID id) {
        TreeItem existing = findTreeItem(id);
        if (existing != null) {
            Object data = existing.getData();
            if (data instanceof ConnectionTreeNode) {
                return ((ConnectionTreeNode) data).getConnection();
            }
        }
        return null;
    }

    /**
     * Null for a null or disposed tree. Only root items are searched, matching the stored id
     * against the one given.
     */
    private TreeItem findTreeItem(UUID id) {
        Tree tree = getTree();
        if (SwtUtils.isNullOrDisposed(tree)) {
            return null;
        }
        for (TreeItem item : tree.getItems()) {
            Object data = item.getData();
            if (data instanceof ConnectionTreeNode) {
                ConnectionTreeNode connNode = (ConnectionTreeNode) data;
                if (connNode.getConnection().getSettings().getId().equals(id)) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * A time-series collection came or went in the database: its children (the system collections
     * that hold the time-series buckets among them) are read again.
     */
    public void updateTimeseriesNode(t3.utils.connlist.DatabaseNode database) {
        refreshNodeNow(database);
    }

    /** Whether the first selected item is a GridFS bucket, whose files the GridFS menu works on. */
    boolean isGridFsSupported() {
        return getFirstSelected() instanceof InfoLabelItem;
    }

    /** Whether more than one item is selected in the tree. */
    public boolean isMultiSelect() {
        Object[] selected = getSelectedData();
        return selected != null && selected.length > 1;
    }

    /**
     * Counts root items only, that is, the connections shown.
     */
    boolean hasTreeItems() {
        return getTree().getItemCount() > 0;
    }

    public boolean supportsSelection() {
        return true;
    }

    @Override
    public String getStateId() {
        return treeKey;
    }

    @Override
    public CompositeBase getState() {
        return createState();
    }

    /**
     * A new descriptor is filled by stateManager on each call, so every snapshot is separate.
     */
    public OpenConnectionsTreeDescriptor createState() {
        OpenConnectionsTreeDescriptor vt = new OpenConnectionsTreeDescriptor();
        stateManager.saveState(vt);
        return vt;
    }

    /**
     * open() looks up saved state under this key and getStateId reports it, so saving and
     * restoring use the same entry.
     */
    static final String treeKey = "OpenConnectionsTree";

}
