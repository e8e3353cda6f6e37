package app.queries.tree;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Tree;

import app.eldanex.gui.AppWindow;
import app.utils.connman.SqlConnectionManager;
import app.utils.connman.MongoConnectionManager;
import t3.eldanex.gui.saved.BookmarkStore;
import t3.eldanex.mongodb.app.MongoApp;
import t3.sharing.client.QuickShareService;
import t3.tasks.TaskRepository;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.swt.ToolBarFinder;

/**
 * <p>A tree of the user's resources ({@link TreeModel}): a double click opens a resource or opens and
 * closes a folder ({@link DelegatingNodeVisitor}), the context menu is built for the node it is
 * opened on ({@link #populateMenu(Menu, TreeNode)}).
 *
 * <p>The tree follows the stores it shows: the saved queries, the tasks, the saved connections and
 * the quick shares received.
 */
public abstract class SharingTreeBase extends Composite {

	protected final AppWindow appWindow;
	final Tree tree;
	final TreeViewer viewer;
	final TreeModel model;
	/** The kind of tool bar of the tree's owner; the tree puts none of its own in it. */
	final ToolBarFinder toolBars;

	/**
	 * Kept in fields so removal gets the same objects that were added; a fresh this::refresh need
	 * not equal the one added. Store changes only re-read the children of the roots, while
	 * quick-share changes rebuild the roots.
	 */
	private final Runnable storeListener = this::refresh;
	private final Runnable sharingListener = this::reload;

	protected SharingTreeBase(AppWindow appWindow, Composite parent, ToolBarFinder toolBars) {
		super(parent, SWT.NONE);
		this.appWindow = appWindow;
		this.toolBars = toolBars;
		setLayout(new FillLayout());
		// MULTI allows several selected nodes. Actions and the menu use only the first of them.
		tree = new Tree(this, SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
		viewer = new TreeViewer(tree);
		model = new TreeModel(viewer);
		viewer.setContentProvider(model);
		viewer.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				return element instanceof TreeNode node ? node.getName() : String.valueOf(element);
			}

			@Override
			public Image getImage(Object element) {
				return element instanceof TreeNode node && node.getIcon() != null ? IconRegistry.getImage(node.getIcon()) : null;
			}
		});
		// The viewer finds elements by equals and hashCode. ConnectionEntryNode bases these on
		// class and id, so rebuilt nodes map to the existing items.
		viewer.setUseHashlookup(true);
		// The roots are built before the viewer is given its input.
		model.reload();
		viewer.setInput(model);

		// DefaultSelection is a double click or Enter on an item.
		tree.addListener(SWT.DefaultSelection, e -> {
			TreeNode node = getSelectedNode();
			if (node != null) {
				node.dispatch(new DelegatingNodeVisitor(this));
			}
		});
		Menu menu = new Menu(tree);
		menu.addListener(SWT.Show, e -> {
			// The items are rebuilt on each show; the old ones are disposed first so they do not
			// pile up.
			for (MenuItem item : menu.getItems()) {
				item.dispose();
			}
			// The menu follows the first selected node, not the item under the pointer.
			TreeNode node = getSelectedNode();
			if (node != null) {
				populateMenu(menu, node);
			}
		});
		tree.setMenu(menu);

		BookmarkStore.addListener(storeListener);
		TaskRepository.getInstance().addChangeListener(storeListener);
		MongoConnectionManager.getInstance().addChangeListener(storeListener);
		SqlConnectionManager.getInstance().addChangeListener(storeListener);
		QuickShareService.INSTANCE.addListener(sharingListener);
		// The stores are singletons. Without removal they would keep the disposed tree reachable
		// and keep calling it.
		addDisposeListener(e -> {
			BookmarkStore.removeListener(storeListener);
			TaskRepository.getInstance().removeChangeListener(storeListener);
			MongoConnectionManager.getInstance().removeChangeListener(storeListener);
			SqlConnectionManager.getInstance().removeChangeListener(storeListener);
			QuickShareService.INSTANCE.removeListener(sharingListener);
		});
	}

	/** Adds the menu items of the node the menu is opened on. */
	public abstract void populateMenu(Menu menu, TreeNode source);

	/** The first selected node; null for none. */
	public TreeNode getSelectedNode() {
		IStructuredSelection selection = viewer.getStructuredSelection();
		return selection.getFirstElement() instanceof TreeNode node ? node : null;
	}

	/** Opens or closes a folder of the tree. */
	void handleNode(TreeNode node) {
		if (node.isExpandable()) {
			viewer.setExpandedState(node, !viewer.getExpandedState(node));
		}
	}

	public MongoApp getApp() {
		return appWindow.getMongoApp();
	}

	public MongoApp getMongoApp() {
		return getApp();
	}

	/** Reads the children of the roots again. */
	public void refresh() {
		// A store may fire after disposal; a disposed tree is left alone.
		if (!isDisposed()) {
			model.refresh();
		}
	}

	/** Builds the roots anew (reading the shared folders and repositories again). */
	public void reload() {
		if (!isDisposed()) {
			model.reload();
		}
	}

	/** A menu item that runs the listener when chosen. */
	protected MenuItem addItem(Menu menu, String text, Listener listener) {
		MenuItem item = new MenuItem(menu, SWT.PUSH);
		item.setText(text);
		item.addListener(SWT.Selection, listener);
		return item;
	}

	/** The item that opens or closes the folder the menu is opened on. */
	protected MenuItem createNodeItem(TreeNode node, Menu menu) {
		// The label reflects the expanded state at the moment the menu is built.
		return addItem(menu, viewer.getExpandedState(node) ? "&Collapse" : "&Expand", evt -> handleNode(node));
	}

}
