/*
 * Drives the connection tree and collection tabs against a server seeded with shop.orders (three
 * documents) and shop.ratios (plain numbers mixed with NaN and Infinity). One test opens orders by
 * walking the tree, sets a filter, sort and hint, and checks the first and second one-document
 * pages across the views. Another switches the view through the window's View menu, and a third
 * sorts a table column that mixes NaN and Infinity. The open helper repeats the tree walk, tables
 * gathers every Table under a control, and menuItem finds an item by the start of its text. All
 * tests share the static connection and the fixture's window.
 */
package app.eldanex.gui;

import static app.eldanex.gui.WindowFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bson.BsonString;
import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.utils.connman.MongoServerConnection;
import t3.utils.connlist.ConnectionTreeNode;
import t3.utils.settings.view.AiViewType;

/**
 * A collection opened with the connection tree's Open Collection runs the query of its query bar
 * (filter, sort and index hint) and shows the matching documents page by page in the tree, table
 * and JSON views; the View menu's Tree, Table and JSON items switch the tab's view.
 */
class CollectionTabQueryTest {

	@TempDir
	static Path home;
	private static MongoServerConnection connection;

	@BeforeAll
	static void start() throws Exception {
		connection = startWindow(home, true);
		connection.getDatabase("shop").getCollection("orders").insertMany(List.of(
				new Document("_id", 1).append("item", "pen").append("qty", 5),
				new Document("_id", 2).append("item", "ink").append("qty", 1),
				new Document("_id", 3).append("item", "pad").append("qty", 9)));
		connection.getDatabase("shop").getCollection("ratios").insertMany(List.of(
				new Document("_id", 1).append("r", 2.5), new Document("_id", 2).append("r", Double.NaN),
				new Document("_id", 3).append("r", 1.0), new Document("_id", 4).append("r", Double.POSITIVE_INFINITY)));
	}

	@AfterAll
	static void stop() {
		stopWindow();
	}

	@Test
	void queryWithFilterSortAndHintShowsTheMatchingDocumentsInEachView() throws Exception {
		OpenConnectionsTreeView tree = window.getTreeView();
		// Each level is expanded one step with expandToLevel and its child is waited for before
		// the next level is expanded, since a child can only be found once its parent has been
		// expanded and filled.
		TreeItem local = waitForItem(() -> tree.getTree().getItems(), "local");
		assertTrue(local.getData() instanceof ConnectionTreeNode);
		tree.getTree().setSelection(local);
		tree.addSelected();
		tree.getTreeViewer().expandToLevel(local.getData(), 1);
		TreeItem shop = waitForItem(local::getItems, "shop");
		tree.getTreeViewer().expandToLevel(shop.getData(), 1);
		TreeItem collections = waitForItem(shop::getItems, "Collections");
		tree.getTreeViewer().expandToLevel(collections.getData(), 1);
		TreeItem orders = waitForItem(collections::getItems, "orders");
		tree.getTree().setSelection(orders);
		// The tab is then read from the folder's selected item, so this relies on openCollection
		// selecting the tab it opens.
		tree.openCollection(null);

		CollectionTab tab = (CollectionTab) window.getTabFolder().getSelectedItem().getControl();
		assertEquals("orders", tab.getCollectionName());
		// The filter qty > 2 keeps pen (5) and pad (9) and drops ink (1); sorting qty descending
		// puts pad before pen.
		tab.setFilter("{qty: {$gt: 2}}");
		tab.setSort("{qty: -1}");
		// "_id_" is the name MongoDB gives the default index on _id, so the hint names an index
		// every collection has.
		tab.indexHint.setHint(new BsonString("_id_"));
		// Pages of one document: the first page holds "pad" (qty 9), the second "pen" (qty 5).
		tab.loadPage(1, 0, false);
		// The wait also needs !isRunning, so the table and JSON checks below read a finished
		// query.
		waitFor(() -> tab.getView() != null && tab.getView().getTreeView().getTree().getItemCount() == 1
				&& !tab.isRunning());

		tab.showViewType(AiViewType.TABLE_VIEW);
		assertTrue(tab.isTableView());
		// The table view can hold more than one Table widget, so every Table under it is searched
		// for the one with the single row.
		waitFor(() -> tables(tab.getView().getTableView()).stream().anyMatch(t -> t.getItemCount() == 1));

		tab.showViewType(AiViewType.JSON_VIEW);
		assertTrue(tab.isJsonView());
		String first = tab.getView().getJsonView().getRenderedText();
		// The rendered text is passed as the message so a failure shows what the JSON view held.
		assertTrue(first.contains("pad") && !first.contains("pen") && !first.contains("ink"), first);

		// Asks for the second one-document page; with the sort above that page holds pen, which
		// the wait looks for in the JSON view.
		tab.requestPage(1, 1);
		waitFor(() -> tab.getViewPane().getJsonView().getRenderedText().contains("pen") && !tab.isRunning());
		assertFalse(tab.getViewPane().getJsonView().getRenderedText().contains("pad"));
	}

	@Test
	void viewMenuSwitchesTheCollectionTabBetweenTreeTableAndJson() {
		CollectionTab tab = open("orders");
		waitFor(() -> tab.getView() != null && !tab.isRunning());

		// The View menu is found by its mnemonic text in the window's own menu bar and gets a Show
		// event first, so its items are in the state they have when the menu opens.
		Menu view = Arrays.stream(shell.getMenuBar().getItems()).filter(i -> i.getText().equals("&View"))
				.findFirst().orElseThrow().getMenu();
		view.notifyListeners(SWT.Show, new Event());
		menuItem(view, "Ta&ble View").notifyListeners(SWT.Selection, new Event());
		assertTrue(tab.isTableView());
		menuItem(view, "&JSON View").notifyListeners(SWT.Selection, new Event());
		assertTrue(tab.isJsonView());
		menuItem(view, "&Tree View").notifyListeners(SWT.Selection, new Event());
		assertTrue(tab.isTreeView());
	}

	@Test
	void tableSortsAColumnHoldingNanAndInfinity() {
		CollectionTab tab = open("ratios");
		waitFor(() -> tab.getView() != null && tab.getView().getTreeView().getTree().getItemCount() == 4 && !tab.isRunning());
		tab.showViewType(AiViewType.TABLE_VIEW);
		// The switch to the table view fills its Table separately from the tree, so the test waits
		// for a Table holding all four rows.
		waitFor(() -> tables(tab.getView().getTableView()).stream().anyMatch(t -> t.getItemCount() == 4));
		Table table = tables(tab.getView().getTableView()).stream().filter(t -> t.getItemCount() == 4).findFirst().get();
		List<String> headers = Arrays.stream(table.getColumns()).map(TableColumn::getText).toList();
		// A Selection event on the r column's header stands in for a click that sorts the rows by
		// r.
		table.getColumn(headers.indexOf("r")).notifyListeners(SWT.Selection, new Event());
		// The table is looked up again after the header click, so the ids are read from whichever
		// Table now holds the four rows.
		Table sorted = tables(tab.getView().getTableView()).stream().filter(t -> t.getItemCount() == 4).findFirst().get();
		int id = Arrays.stream(sorted.getColumns()).map(TableColumn::getText).toList().indexOf("_id");
		// With r = 2.5 (id 1), NaN (id 2), 1.0 (id 3) and Infinity (id 4), the numbers come first
		// as 1.0 then 2.5, followed by the text values "Infinity" then "NaN". That gives ids 3, 1,
		// 4, 2.
		List<String> ids = Arrays.stream(sorted.getItems()).map(i -> i.getText(id)).toList();
		// numbers by value first, then NaN and Infinity as text
		assertEquals(List.of("NumberInt(3)", "NumberInt(1)", "NumberInt(4)", "NumberInt(2)"), ids);
		// the sorted table keeps a focus cell, whose release at the window's close reaches the tab's disposed combo
		sorted.dispose();
	}

	/** Connects "local", opens its shop database's collection from the tree and gives its tab. */
	private static CollectionTab open(String collection) {
		// Same walk as the first test: local, shop, Collections, then the named collection,
		// waiting for each child before expanding it.
		OpenConnectionsTreeView tree = window.getTreeView();
		TreeItem local = waitForItem(() -> tree.getTree().getItems(), "local");
		tree.getTree().setSelection(local);
		tree.addSelected();
		tree.getTreeViewer().expandToLevel(local.getData(), 1);
		TreeItem shop = waitForItem(local::getItems, "shop");
		tree.getTreeViewer().expandToLevel(shop.getData(), 1);
		TreeItem collections = waitForItem(shop::getItems, "Collections");
		tree.getTreeViewer().expandToLevel(collections.getData(), 1);
		tree.getTree().setSelection(waitForItem(collections::getItems, collection));
		tree.openCollection(null);
		CollectionTab tab = (CollectionTab) window.getTabFolder().getSelectedItem().getControl();
		return tab;
	}

	private static MenuItem menuItem(Menu menu, String text) {
		// Matching only the start of the text lets a label match an item that carries more after
		// it; a failure lists every item's text.
		return Arrays.stream(menu.getItems()).filter(i -> i.getText().startsWith(text)).findFirst()
				.orElseThrow(() -> new AssertionError(text + " not among "
						+ Arrays.stream(menu.getItems()).map(MenuItem::getText).toList()));
	}

	private static List<Table> tables(Control control) {
		// Depth-first: a Table is taken as is without searching its children, any other Composite
		// is searched child by child, and other controls add nothing.
		List<Table> found = new ArrayList<>();
		if (control instanceof Table table) {
			found.add(table);
		} else if (control instanceof Composite composite) {
			for (Control child : composite.getChildren()) {
				found.addAll(tables(child));
			}
		}
		return found;
	}
}
