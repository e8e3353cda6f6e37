/*
 * Seeds the bookmark store with a "Reports" folder holding the query "Big orders" and a top-level
 * aggregation "By item". It then opens the window and inserts two orders into shop.orders. The
 * test checks the labels and node structure of the My resources tree and loads the saved query's
 * record. It then opens OpenBookmarkDialog, and inside the dialog's event loop a queued task
 * selects the orders collection in the dialog's tree and presses Open. expandTo fires SWT.Expand
 * so the viewer fills item children as they are opened.
 */
package app.queries.tree;

import static app.eldanex.gui.WindowFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.eldanex.gui.ActivatableTool;
import t3.eldanex.gui.aggregation.editor.AggregationItem;
import t3.eldanex.gui.bookmarks.OpenBookmarkDialog;
import t3.eldanex.gui.saved.BookmarkFolder;
import t3.eldanex.gui.saved.BookmarkStore;
import t3.eldanex.gui.saved.QueryContext;
import t3.utils.bookmarks.ui.model.BookmarkTab;
import t3.utils.connlist.CollectionNode;
import t3.utils.query.QueryDefinition;

/**
 * The My resources pane of the main window lists the saved queries of the store (a folder with
 * its query, and a query at the top) under "Local resources", and a saved query opens through
 * the open-bookmark dialog in a collection tab of the collection picked there, which runs it.
 * (Opening is gated by the edition; the test starts behind that gate, at the dialog.)
 */
class MyResourcesPaneTest {


	@TempDir
	static Path home;

	@BeforeAll
	static void start() {
		startServer(home);

		BookmarkFolder reports = new BookmarkFolder("Reports", Instant.now());
		// The folder is saved first so that its id exists before the query points to it through
		// setParentId.
		BookmarkStore.save(reports, false);
		QueryDefinition bigOrders = new QueryDefinition("{ qty: { $gt: 2 } }");
		bigOrders.setName("Big orders");
		bigOrders.setParentId(reports.getId());
		BookmarkStore.save(bigOrders, false);
		// With the folder, the query inside it and this aggregation, the queries node counts 1 + 1
		// + 1 = 3, the "(3)" checked below.
		BookmarkStore.save(new AggregationItem("By item", "[ { $group: { _id: '$item' } } ]"), false);

		openWindowWelcomeSeen();
		// qty values 5 and 1 put one document on each side of the saved filter qty > 2.
		connect(true).getDatabase("shop").getCollection("orders").insertMany(List.of(
				new Document("_id", 1).append("item", "pen").append("qty", 5),
				new Document("_id", 2).append("item", "ink").append("qty", 1)));
		// The window shows the opened connection in its tree.
		flush();
	}

	@AfterAll
	static void stop() {
		stopWindow();
	}

	@Test
	void listsTheSavedQueriesAndOpensOneOnACollection() {
		ResourceTreeView view = find(shell, ResourceTreeView.class);
		assertNotNull(view, "the My resources pane shows the resource tree");
		// The first root node is taken to be the local resources node.
		LocalResourcesNode local = (LocalResourcesNode) view.getModel().getRootNodes().get(0);
		QueryFolderNode queries = local.getBookmarkNode();
		assertEquals("My queries (3)", queries.getName());

		// expandAll makes the viewer create items at every level, so collectTexts can see nested
		// labels.
		view.viewer.expandAll();
		List<String> shown = new ArrayList<>();
		collectTexts(view.tree.getItems(), shown);
		assertTrue(shown.containsAll(List.of("Local resources", "My queries (3)", "Reports", "Big orders", "By item")), shown.toString());
		ItemNode reportsNode = (ItemNode) queries.getChildren().stream()
				.filter(node -> "Reports".equals(((TreeNode) node).getName())).findFirst().orElseThrow();
		ItemNode bigOrdersNode = (ItemNode) reportsNode.getChildren().iterator().next();
		assertEquals("Big orders", bigOrdersNode.getName());

		// join blocks until the record has loaded.
		QueryContext record = bigOrdersNode.loadRecord().join();
		assertInstanceOf(QueryDefinition.class, record);
		Throwable[] failure = new Throwable[1];
		// open() blocks this thread until the dialog closes, so the queued task runs inside the
		// dialog's event loop. On failure it closes the active shell, which lets open() return and
		// assertNull report the error.
		display.asyncExec(() -> {
			try {
				pickTargetAndOpen("orders");
			} catch (Throwable e) {
				failure[0] = e;
				display.getActiveShell().close();
			}
		});
		int opened = new OpenBookmarkDialog(shell, record).open();
		assertNull(failure[0], () -> "picking the target failed: " + failure[0]);

		// open() returns the index of the tab kind the bookmark opened in, which must be the
		// collection tab.
		assertEquals(BookmarkTab.COLLECTION_TAB.ordinal(), opened);
		ActivatableTool tab = (ActivatableTool) window.getTabFolder().getActiveTab();
		assertEquals("orders", tab.getCollectionName());
		assertEquals("{ qty: { $gt: 2 } }", tab.getQuery());
	}

	/** In the open dialog: selects the collection in the tree of open connections and presses Open. */
	private static void pickTargetAndOpen(String collection) {
		Shell dialog = display.getActiveShell();
		Tree tree = find(dialog, Tree.class);
		TreeItem[] target = new TreeItem[1];
		// waitFor retries because the dialog's connection tree may fill in only later.
		waitFor(() -> {
			target[0] = expandTo(tree, tree.getItems(), collection);
			return target[0] != null;
		});
		tree.setSelection(target[0]);
		Button open = findAll(dialog, Button.class).stream().filter(b -> "&Open".equals(b.getText())).findFirst().orElseThrow();
		open.notifyListeners(SWT.Selection, null);
	}

	/** Expands the items as the user does (the viewer fills an item when it opens) down to the collection's item. */
	private static TreeItem expandTo(Tree tree, TreeItem[] items, String name) {
		for (TreeItem item : items) {
			// Matches on the item's CollectionNode data and its name, not on the item text.
			if (item.getData() instanceof CollectionNode node && name.equals(node.getName())) {
				return item;
			}
			// Sends Expand before setExpanded because setting the state in code fires no event,
			// and the viewer fills children only on that event.
			if (item.getItemCount() > 0 && !item.getExpanded()) {
				Event event = new Event();
				event.item = item;
				tree.notifyListeners(SWT.Expand, event);
				item.setExpanded(true);
			}
			TreeItem found = expandTo(tree, item.getItems(), name);
			if (found != null) {
				return found;
			}
		}
		// Returns null when no item matches yet, which makes waitFor try again.
		return null;
	}

	private static void collectTexts(TreeItem[] items, List<String> texts) {
		for (TreeItem item : items) {
			texts.add(item.getText());
			collectTexts(item.getItems(), texts);
		}
	}

	/**
	 * Unlike findAll, this returns null when nothing matches, which assertNotNull in the test
	 * relies on.
	 */
	private static <T> T find(Control control, Class<T> type) {
		if (type.isInstance(control)) {
			return type.cast(control);
		}
		if (control instanceof Composite composite) {
			for (Control child : composite.getChildren()) {
				T found = find(child, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static <T> List<T> findAll(Control control, Class<T> type) {
		List<T> found = new ArrayList<>();
		collect(control, type, found);
		return found;
	}

	/**
	 * Pre-order: a control is added before its descendants, in getChildren order.
	 */
	private static <T> void collect(Control control, Class<T> type, List<T> found) {
		if (type.isInstance(control)) {
			found.add(type.cast(control));
		}
		if (control instanceof Composite composite) {
			for (Control child : composite.getChildren()) {
				collect(child, type, found);
			}
		}
	}
}
