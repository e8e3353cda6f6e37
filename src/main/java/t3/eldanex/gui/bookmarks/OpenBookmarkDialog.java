/*
 * Opens a saved item from a QueryContext in a new tab aimed at the node picked in the connection
 * tree. The item can be an SQL bookmark, a script bookmark, a query definition or an aggregation
 * item. Each overridden open hook reads getSelectedItem() and asks appWindow for a tab, then hands
 * it the item with setItem(item, true), stores the BookmarkTab ordinal of the kind used as the
 * return code, and closes. The return code starts at -1, so open() returns -1 when the dialog
 * closes before any hook stores a code. showOpenError warns with the node kinds that suit the
 * item's type.
 */
package t3.eldanex.gui.bookmarks;

import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import app.eldanex.gui.ActionTarget;
import app.eldanex.gui.CollectionTab;
import app.eldanex.gui.ActionCallbacks;
import app.eldanex.gui.ViewTab;
import t3.eldanex.gui.query.AggregationEditor;
import t3.eldanex.gui.aggregation.editor.AggregationItem;
import t3.eldanex.gui.querybuilder.ActivatableWidget;
import t3.eldanex.gui.querybuilder.ScriptBookmark;
import t3.eldanex.gui.saved.QueryContext;
import t3.eldanex.gui.sql.SqlBookmark;
import t3.eldanex.gui.sql.SqlTab;
import t3.utils.bookmarks.ui.model.BookmarkTab;
import t3.utils.connlist.CollectionNode;
import t3.utils.connlist.ConnectionGroup;
import t3.utils.connlist.UserNode;
import t3.utils.connlist.ConnectionTreeNode;
import t3.utils.connlist.DatabaseNode;
import t3.utils.connlist.IndexNode;
import t3.utils.connlist.InfoLabelItem;
import t3.utils.connlist.LazyLoader;
import t3.utils.connlist.NodeLabelItem;
import t3.utils.connlist.ObjectNode;
import t3.utils.connlist.RevealTarget;
import t3.utils.connlist.ViewNode;
import t3.utils.connlist.folders.ContainerNode;
import app.utils.connman.MongoServerConnection;
import app.utils.connman.ServerCommandFactory;
import t3.utils.connman.model.ServerEntry;
import t3.utils.connman.model.ServerEntry;
import t3.utils.gui.connection.MessageDialogs;
import t3.utils.query.QueryDefinition;
import t3.utils.swt.tabs.TabItem;
import t3.utils.swt.tabs.TabContent;

/**
 * Dialog for opening a bookmark on a target selected in the connection tree.
 *
 */
public class OpenBookmarkDialog extends BaseDialog
{
	/**
	 * Passed as the last argument of every appWindow open call made here, so each tab opened from
	 * this dialog carries the same id.
	 */
	private final String dialogId = "bookmarkDialog";

	/**
	 * Creates an instance of this dialog.
	 *
	 * @param parentShell The shell where the dialog is created or <code>null</code>
	 *                    for no parent
	 * @param queryContext The bookmark to open
	 */
	public OpenBookmarkDialog(Shell parentShell, QueryContext queryContext) {
		// The help context and the parent window are both read from queryContext, so the context
		// must not be null.
		super(parentShell, "OpenBookmarkDialog_", true, queryContext.getHelpContext(),
			queryContext, queryContext.getParentWindow());
		setSize(650, 463);
		// -1 stays the result of open() until an open hook stores a BookmarkTab ordinal;
		// BookmarkDoubleClickListener passes this result to BookmarkTab.fromOrdinal.
		setReturnCode(-1);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		// The title follows the item's type name; for example, a type name of Query gives "Load
		// Query".
		newShell.setText(String.format("Load %s", item.getTypeName()));
	}

	@Override
	protected String getOpenButtonText() {
		return "&Open";
	}

	@Override
	protected void showOpenError() {
		// Each warning names the node kinds that its open hook accepts: SQL bookmarks need a
		// database, collection or view; scripts also accept a server; queries and aggregations
		// need a collection or view. An item of any other type gets no warning.
		if (item instanceof SqlBookmark) {
			MessageDialogs.showWarning(getShell(),
				String.format("Error opening %s", item.getTypeName()),
				String.format("This %s cannot be opened on the selected target. Please select a database, "
					+ "collection, or view in the connection tree and try again.", item.getTypeName()));
		} else if (item instanceof ScriptBookmark) {
			MessageDialogs.showWarning(getShell(),
				String.format("Error opening %s", item.getTypeName()),
				String.format("This %s cannot be opened on the selected target. Please select a server, database, "
					+ "collection, or view in the connection tree and try again.", item.getTypeName()));
		} else if (item instanceof QueryDefinition || item instanceof AggregationItem) {
			MessageDialogs.showWarning(getShell(),
				String.format("Error opening %s", item.getTypeName()),
				String.format("This %s cannot be opened on the selected target. Please select a collection or view "
					+ "in the connection tree and try again.", item.getTypeName()));
		}
	}

	@Override
	protected void openInTab() {
		// A collection opens as a CollectionTab and a view as a ViewTab built from its view
		// definition; any other node kind opens nothing but still reaches the return code and
		// close below.
		if (getSelectedItem() instanceof CollectionNode) {
			CollectionNode collectionNode = (CollectionNode) getSelectedItem();
			// A node whose isSelected() is true leaves the dialog open and the return code
			// unchanged.
			if (collectionNode.isSelected())
				return;
			
			ConnectionGroup cg = new ConnectionGroup(collectionNode.getConnection(),
				collectionNode.getDatabaseName(),
				collectionNode.getName(), null);
			// A null tab means nothing opened, so the method returns with the dialog still open
			// and the code unset.
			CollectionTab collectionEditor = appWindow.openView(cg, dialogId);
			if (collectionEditor == null)
				return;
			collectionEditor.setItem(item, true);
		} else if (getSelectedItem() instanceof ViewNode) {
			ViewNode viewNode = (ViewNode) getSelectedItem();
			if (viewNode.isSelected())
				return;
			
			ServerCommandFactory serverCommands = viewNode.getViewDefinition();
			ViewTab ve = appWindow.openConnectionView(
				new ActionTarget(viewNode.getConnection(), viewNode.getDatabaseName()),
				serverCommands);
			if (ve == null)
				return;
			ve.setItem(item, true);
		}
		// Collections and views both report COLLECTION_TAB.
		setReturnCode(BookmarkTab.COLLECTION_TAB.ordinal());
		close();
	}

	@Override
	protected void openInIntelliShell() {
		// Picks a database name for the shell from the selected node, plus a replica member when
		// the node is a LazyLoader. A node kind with no branch, or a server without databases,
		// leaves the name null. Only the first instanceof branch that matches runs, so the order
		// of the branches decides which branch handles a node.
		String collectionName = null;
		ServerEntry replica = null;
		MongoServerConnection connection = getSelectedItem().getConnection();
		if (getSelectedItem() instanceof CollectionNode) {
			// collectionName holds a database name here and in most branches; only the IndexNode
			// branch stores a collection's name.
			collectionName = ((CollectionNode) getSelectedItem()).getDatabaseName();
		} else if (getSelectedItem() instanceof ViewNode) {
			collectionName = ((ViewNode) getSelectedItem()).getDatabaseName();
		} else if (getSelectedItem() instanceof DatabaseNode) {
			collectionName = getSelectedItem().getName();
		} else if (getSelectedItem() instanceof ConnectionTreeNode) {
			ConnectionTreeNode serverNode = (ConnectionTreeNode) getSelectedItem();
			// For a server node the database named test wins; otherwise the first entry of
			// getDatabases() is used. For example, databases [admin, sales] without test give
			// admin.
			if (serverNode.findDatabase("test") != null) { 
				collectionName = "test";
			} else {
				List<DatabaseNode> dbs = serverNode.getDatabases();
				if (!dbs.isEmpty()) {
					collectionName = dbs.get(0).getName();
				}
			}
		} else if (getSelectedItem() instanceof LazyLoader) {
			LazyLoader loader = (LazyLoader) getSelectedItem();
			replica = loader.getReplicaMember();
			Logger.debug("Opening IntelliShell to replica member {0}", replica);
			// The server node is taken to be the loader's grandparent in the tree, and the
			// test-or-first rule then applies as for a server node.
			ConnectionTreeNode serverNode = (ConnectionTreeNode) getSelectedItem().getParentNode().getParentNode();
			if (serverNode.findDatabase("test") != null) { 
				collectionName = "test";
			} else {
				List<DatabaseNode> dbs = serverNode.getDatabases();
				if (!dbs.isEmpty()) {
					collectionName = dbs.get(0).getName();
				}
			}
		} else if (getSelectedItem() instanceof ContainerNode) {
			collectionName = ((ContainerNode) getSelectedItem()).getDatabaseName();
		} else if (getSelectedItem() instanceof IndexNode) {
			IndexNode index = (IndexNode) getSelectedItem();
			if (index.getCollection() != null)
				collectionName = index.getCollection().getName();
		} else if (getSelectedItem() instanceof InfoLabelItem) {
			InfoLabelItem labelItem = (InfoLabelItem) getSelectedItem();
			collectionName = labelItem.getDatabaseName();
		} else if (getSelectedItem() instanceof ObjectNode) {
			ObjectNode objectNode = (ObjectNode) getSelectedItem();
			collectionName = objectNode.getDatabaseName();
		} else if (getSelectedItem() instanceof UserNode) {
			UserNode userNode = (UserNode) getSelectedItem();
			collectionName = userNode.getDatabaseName();
		} else if (getSelectedItem() instanceof NodeLabelItem) {
			NodeLabelItem nodeItem = (NodeLabelItem) getSelectedItem();
			collectionName = nodeItem.getDatabaseName();
		}
		
		// The shell opens in the active folder of the tab folder and gets the item once it is
		// shown, through the callbacks built below.
		appWindow.openIntelliShell(appWindow.getTabFolder().getActiveFolder(),
			buildWindow(connection, collectionName, replica), dialogId);
		setReturnCode(BookmarkTab.INTELLI_SHELL.ordinal());
		close();
	}

	private ActionCallbacks buildWindow(MongoServerConnection connection,
		String collectionName, ServerEntry replica) {
		// Bundles the connection, the database name and the replica for the shell. The receiver of
		// getSelectedItem()::getColor is fixed now, but getColor runs only when the callbacks ask
		// for the color.
		return ActionCallbacks.of(connection, collectionName)
			.withNames(null, "")
			.withServer(replica)
			.withColor(getSelectedItem()::getColor)
			.onShown((Consumer<TabItem>) di -> {
				// Only tab content that implements ActivatableWidget receives the item; other
				// content opens empty, and the onError handler below ignores errors.
				TabContent content = di.getContent();
				if (content instanceof ActivatableWidget) {
					((ActivatableWidget) content).setItem(item, true);
				}
			})
			.onError(e -> {});
	}

	@Override
	protected void openAggregationEditor() {
		// The selected node is cast to RevealTarget; its database name and its own name address
		// the collection that the aggregation editor opens on.
		RevealTarget target = (RevealTarget) getSelectedItem();
		if (target.isSelected())
			return;
		
		MongoServerConnection connection = target.getConnection();
		AggregationEditor aggregationEditor = appWindow.openDataTab(appWindow.getTabFolder().getActiveFolder(), new ConnectionGroup(connection,
			target.getDatabaseName(), target.getName(), null), dialogId);
		// The return code is set and the dialog closes even when no editor came back.
		if (aggregationEditor != null) {
			aggregationEditor.setItem(item, true);
		}
		setReturnCode(BookmarkTab.AGGREGATION_EDITOR.ordinal());
		close();
	}

	@Override
	protected void openSqlTab() {
		// Collections and views open on their collection; container and database nodes open on the
		// database alone with a null collection. For example, a DatabaseNode named sales yields
		// ConnectionGroup(connection, "sales", null, null).
		SqlTab sqlEditor = null;
		
		if (getSelectedItem() instanceof CollectionNode || getSelectedItem() instanceof ViewNode) {
			RevealTarget target = (RevealTarget) getSelectedItem();
			if (target.isSelected())
				return;
			sqlEditor = appWindow.openSqlTab(appWindow.getTabFolder().getActiveFolder(), new ConnectionGroup(target.getConnection(),
				target.getDatabaseName(), target.getName(), null), dialogId);
		} else if (getSelectedItem() instanceof ContainerNode) {
			ContainerNode containerNode = (ContainerNode) getSelectedItem();
			sqlEditor = appWindow.openSqlTab(appWindow.getTabFolder().getActiveFolder(), new ConnectionGroup(containerNode.getConnection(),
				containerNode.getDatabaseName(), null, null), dialogId);
		} else if (getSelectedItem() instanceof DatabaseNode) {
			DatabaseNode databaseNode = (DatabaseNode) getSelectedItem();
			sqlEditor = appWindow.openSqlTab(appWindow.getTabFolder().getActiveFolder(), new ConnectionGroup(databaseNode.getConnection(),
				databaseNode.getName(), null, null), dialogId);
		}
		
		// Only an opened editor stores SQL_TAB; the dialog closes either way, so open() returns -1
		// when no editor opened.
		if (sqlEditor != null) {
			sqlEditor.setItem(item, true);
			setReturnCode(BookmarkTab.SQL_TAB.ordinal());
		}
		close();
	}
}
