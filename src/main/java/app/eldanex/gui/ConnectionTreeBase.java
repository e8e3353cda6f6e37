package app.eldanex.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Tree;

import app.utils.connman.MongoServerConnection;
import t3.utils.connlist.ColorableItem;
import t3.utils.connlist.ConnectionTreeNode;
import t3.utils.connlist.TreeContentProvider;
import t3.utils.swt.SwtUtils;

/**
 * A small connection tree to pick a server or a database from the open connections (the
 * IntelliShell script source, for instance). Databases are leaves here. Selecting items hands the
 * selection to the owner's listener; a double click or "Open" opens a closed connection or expands
 * and collapses the item; the context menu also refreshes the selected connection or the whole
 * list.
 */
public class ConnectionTreeBase {

	protected final Tree tree;
	protected final TreeSameSelectionChecker viewer;
	private final Consumer<IStructuredSelection> selectionListener;
	private final MongoServerConnection preselectedConnection;

	private MenuItem openItem;
	private MenuItem connectItem;
	private MenuItem expandItem;
	private MenuItem refreshItem;

	public ConnectionTreeBase(Composite parent, boolean multiSelect, int style, Consumer selectionListener,
			MongoServerConnection preselectedConnection) {
		this.selectionListener = selectionListener;
		this.preselectedConnection = preselectedConnection;
		// The selection mode comes from multiSelect, and the caller's style bits are OR-ed onto
		// the fixed scroll flags.
		tree = new Tree(parent, (multiSelect ? SWT.MULTI : SWT.SINGLE) | SWT.V_SCROLL | SWT.H_SCROLL | style);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		// The hints set only the preferred size of 350 by 250; because the cell grabs extra space,
		// the tree still grows with its parent.
		data.heightHint = 250;
		data.widthHint = 350;
		tree.setLayoutData(data);
		// The viewer wraps the tree, so it can only be built once the tree exists.
		viewer = new TreeSameSelectionChecker(this, tree);
	}

	/**
	 * Fills the tree with the open connections, selects the preselected connection and installs
	 * the listeners and the context menu.
	 */
	public void initialize() {
		// The content provider must be set before setInput below, because JFace viewers reject
		// input without one.
		viewer.setContentProvider(new TreeContentProvider(viewer, TreeContentProvider.FLAG_HIDE_CHILDREN));
		viewer.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				// Elements that are not a ColorableItem fall back to String.valueOf, which gives
				// "null" for a null element.
				return element instanceof ColorableItem ? ((ColorableItem) element).getName() : String.valueOf(element);
			}
		});
		viewer.setInput(openConnections());

		tree.addSelectionListener(new ActivateTreeListener(this));
		tree.addListener(SWT.DefaultSelection, e -> runAction());
		createMenu();

		// The connection is preselected only when it is among the open connections; findNode
		// matches it by id.
		if (preselectedConnection != null) {
			ConnectionTreeNode node = findNode(preselectedConnection);
			if (node != null) {
				viewer.setSelection(new StructuredSelection(node), true);
				viewer.setExpandedState(node, true);
				// The owner gets the preselection as if the user had picked it.
				activate();
			}
		}
	}

	private void createMenu() {
		Menu menu = new Menu(tree);
		openItem = new MenuItem(menu, SWT.PUSH);
		openItem.setText("Open");
		openItem.addSelectionListener(new RunActionListener(this));
		connectItem = new MenuItem(menu, SWT.PUSH);
		connectItem.setText("Connect");
		connectItem.addSelectionListener(new ConnectAction(this));
		expandItem = new MenuItem(menu, SWT.PUSH);
		expandItem.setText("Expand / Collapse");
		expandItem.addSelectionListener(new HandlerSelectionAdapter(this));
		new MenuItem(menu, SWT.SEPARATOR);
		refreshItem = new MenuItem(menu, SWT.PUSH);
		refreshItem.setText("Refresh");
		refreshItem.addSelectionListener(new RefreshSelectionAdapter(this));
		MenuItem refreshAllItem = new MenuItem(menu, SWT.PUSH);
		refreshAllItem.setText("Refresh Connections");
		refreshAllItem.addSelectionListener(new RefreshConnectionsListener(this));
		menu.addMenuListener(new MenuShownListener(this));
		tree.setMenu(menu);
	}

	/** The open connections, one new node each, in the order the main tree shows them. */
	private List<ConnectionTreeNode> openConnections() {
		List<ConnectionTreeNode> nodes = new ArrayList<>();
		AppWindow window = AppWindow.getInstance();
		// With no window or app yet, the list stays empty and the tree shows nothing.
		if (window != null && window.getMongoApp() != null) {
			for (ConnectionTreeNode node : window.getMongoApp().getConnectionNodes()) {
				// These are fresh nodes, not the main tree's own, so only the connection object is
				// shared.
				nodes.add(new ConnectionTreeNode(node.getConnection()));
			}
		}
		return nodes;
	}

	private ConnectionTreeNode findNode(MongoServerConnection connection) {
		Object input = viewer.getInput();
		if (input instanceof List) {
			for (Object node : (List<?>) input) {
				// Nodes are matched by connection id, not by identity, so a connection object
				// returned by a reopen still finds its node.
				if (node instanceof ConnectionTreeNode
						&& Objects.equals(((ConnectionTreeNode) node).getConnection().getId(), connection.getId())) {
					return (ConnectionTreeNode) node;
				}
			}
		}
		return null;
	}

	private Object getFirstSelected() {
		return viewer.getStructuredSelection().getFirstElement();
	}

	private ConnectionTreeNode getSelectedConnectionNode() {
		Object selected = getFirstSelected();
		// A selection that is not a ColorableItem yields null, which disables the
		// connection-specific actions.
		return selected instanceof ColorableItem ? ((ColorableItem) selected).getConnectionTreeNode() : null;
	}

	/** Hands the tree's selection to the owner. */
	void activate() {
		if (selectionListener != null) {
			selectionListener.accept(viewer.getStructuredSelection());
		}
	}

	/** Double click, Enter or "Open": opens a closed connection, otherwise expands or collapses. */
	void runAction() {
		ConnectionTreeNode node = getSelectedConnectionNode();
		// Only the connection row itself is opened on activation; a row beneath a closed
		// connection is expanded or collapsed instead.
		if (node != null && node == getFirstSelected() && !node.getConnection().isConnected()) {
			connect();
		} else {
			execute();
		}
	}

	/** Expands the selected item, or collapses it when it is expanded. */
	void execute() {
		Object selected = getFirstSelected();
		if (selected != null && viewer.isExpandable(selected)) {
			viewer.setExpandedState(selected, !viewer.getExpandedState(selected));
		}
	}

	/** Opens the selected connection again when it was closed, and shows its databases. */
	void connect() {
		ConnectionTreeNode node = getSelectedConnectionNode();
		// Nothing happens for a selection without a connection or for one that is already open.
		if (node == null || node.getConnection().isConnected()) {
			return;
		}
		MongoServerConnection connection = AppWindow.getInstance().getMongoApp().openConnection(node.getConnection().getId(), true, true);
		// The list is re-read before the lookup, so the reopened connection's node comes from the
		// new input; on a null result nothing is selected.
		refreshConnections();
		if (connection != null) {
			ConnectionTreeNode reopened = findNode(connection);
			if (reopened != null) {
				viewer.setSelection(new StructuredSelection(reopened), true);
				viewer.setExpandedState(reopened, true);
				activate();
			}
		}
	}

	/** Reads the databases of the selected connection again. */
	public void refresh() {
		if (SwtUtils.isNullOrDisposed(tree)) {
			return;
		}
		ConnectionTreeNode node = getSelectedConnectionNode();
		// Without a selected connection, the whole viewer refreshes instead.
		if (node == null) {
			viewer.refresh();
			return;
		}
		node.refreshChildren(node.getConnection());
		viewer.refresh(node, true);
	}

	/** Reads the list of open connections again; the selection is kept where it still exists. */
	void refreshConnections() {
		if (SwtUtils.isNullOrDisposed(tree)) {
			return;
		}
		// The selection is taken before setInput replaces every node; its connection is then found
		// again by id among the new nodes.
		ConnectionTreeNode selected = getSelectedConnectionNode();
		viewer.setInput(openConnections());
		if (selected != null) {
			ConnectionTreeNode node = findNode(selected.getConnection());
			if (node != null) {
				viewer.setSelection(new StructuredSelection(node), true);
			}
		}
		// The owner is told even when the old selection no longer exists, so it never keeps a
		// stale selection.
		activate();
	}

	/** Enables the menu items that apply to the selection. */
	void updateMenu() {
		Object selected = getFirstSelected();
		ConnectionTreeNode node = getSelectedConnectionNode();
		// A connection counts as closed only when its own row is selected, not a database beneath
		// it.
		boolean closed = node != null && node == selected && !node.getConnection().isConnected();
		openItem.setEnabled(selected != null);
		connectItem.setEnabled(closed);
		expandItem.setEnabled(selected != null && viewer.isExpandable(selected));
		// Refresh needs an open connection, because the children are read from it.
		refreshItem.setEnabled(node != null && !closed);
	}

	public Tree getTree() {
		return tree;
	}

	public IStructuredSelection getSelection() {
		return viewer.getStructuredSelection();
	}
}
