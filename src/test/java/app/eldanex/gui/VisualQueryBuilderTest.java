/*
 * Exercises the visual query builder inside a collection tab over three seeded orders. The first
 * test opens it from the result tree's context menu and adds a filter row and a sort row. It
 * checks the text these rows put into the tab's query and sort fields, runs the query, then hides
 * the builder through the listener that the Collection menu item calls. The second test shows the
 * builder through that listener and checks the collection list and field list it fills. Controls
 * are located by type with WindowFixture.find, so each lookup takes the first match of that type.
 */
package app.eldanex.gui;

import static app.eldanex.gui.WindowFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.utils.connman.MongoServerConnection;
import t3.eldanex.gui.querybuilder.CopyContext;
import t3.eldanex.mongodb.query.builder.QueryModel;
import t3.utils.connlist.ConnectionGroup;

/**
 * The results' context menu item "Visual Query Builder" shows IntelliShell's builder in the
 * collection tab; its rows go into the query bar and its Run runs the tab's query. Collection >
 * Show Visual Query Builder (after its licence check: its listener) hides it again, or shows it
 * with the tab's collection among the database's and the collection's fields listed.
 */
class VisualQueryBuilderTest {

	@TempDir
	static Path home;
	private static MongoServerConnection connection;

	@BeforeAll
	static void start() throws Exception {
		connection = startWindow(home, false);
		// qty 5, 1 and 9: the filter qty > 2 keeps _id 1 and 3, and a descending sort on qty puts
		// _id 3 (qty 9) first.
		connection.getDatabase("shop").getCollection("orders").insertMany(List.of(
				new Document("_id", 1).append("item", "pen").append("qty", 5),
				new Document("_id", 2).append("item", "ink").append("qty", 1),
				new Document("_id", 3).append("item", "pad").append("qty", 9)));
	}

	@AfterAll
	static void stop() {
		stopWindow();
	}

	@Test
	void builderFillsTheQueryBarAndRunsTheTabsQuery() {
		CollectionTab tab = window.openView(new ConnectionGroup(connection, "shop", "orders", null), "TREE");
		tab.loadPage(50, 0, false);
		// Waits for all three orders to show, so that the context menu has results to act on.
		waitFor(() -> !tab.isRunning() && tab.getView() != null && tab.getView().getTreeView().getTree().getItemCount() == 3);

		Menu context = tab.getView().getTreeView().getMenu();
		// Sends Show so that the menu's show-time items are in place before they are searched.
		context.notifyListeners(SWT.Show, new Event());
		// Matched by prefix because the item text may carry more after the name; a failure lists
		// the texts actually found.
		MenuItem vqb = Arrays.stream(context.getItems()).filter(i -> i.getText().startsWith("Visual Query Builder"))
				.findFirst().orElseThrow(() -> new AssertionError(Arrays.stream(context.getItems()).map(MenuItem::getText).toList()));
		vqb.notifyListeners(SWT.Selection, new Event());
		CopyContext builder = find(tab, CopyContext.class);
		assertTrue(builder.isVisible());

		QueryModel model = find(builder, QueryModel.class);
		model.getFilterEditor().addRow("qty", "$gt", "2");
		model.getSortEditor().addRow("qty", "descending", null);
		// Compared as parsed documents, so the spacing and quoting of the generated text do not
		// matter.
		assertEquals(Document.parse("{qty: {$gt: 2}}"), Document.parse(tab.getQuery()));
		assertEquals(Document.parse("{qty: -1}"), Document.parse(tab.getSort()));
		// button() compares the text exactly, without removing ampersands.
		button(model, "Run").notifyListeners(SWT.Selection, new Event());
		// Two rows with _id 3 on top show that both the filter and the descending sort were
		// applied.
		waitFor(() -> !tab.isRunning() && tab.getView() != null
				&& tab.getView().getTreeView().getTree().getItemCount() == 2
				&& tab.getView().getTreeView().getTree().getItem(0).getText().contains("3"));

		// The same listener toggles the builder, so with it showing this call hides it.
		new ToolSelectionListener(window.getRootPanel()).widgetSelected(null);
		assertFalse(builder.isVisible());
	}

	@Test
	void builderShowsTheTabsCollectionAndListsItsFields() {
		// Two fields besides _id, for the field list checked below.
		connection.getDatabase("shop").getCollection("customers").insertOne(new Document("name", "Ann").append("city", "Rome"));
		CollectionTab tab = window.openView(new ConnectionGroup(connection, "shop", "customers", null), "TREE");
		// What the Collection menu's Show Visual Query Builder runs, behind its licence check.
		new ToolSelectionListener(window.getRootPanel()).widgetSelected(null);

		CopyContext builder = find(tab, CopyContext.class);
		Combo collections = find(builder, Combo.class);
		// The database holds exactly these two collections, since this class seeds only orders and
		// customers in its own server.
		assertEquals(List.of("customers", "orders"), List.of(collections.getItems()));
		assertEquals("customers", collections.getText());
		org.eclipse.swt.widgets.List fields = find(builder, org.eclipse.swt.widgets.List.class);
		// Waits because the fields appear only after the builder has read them, listed here in
		// alphabetical order.
		waitFor(() -> List.of(fields.getItems()).equals(List.of("_id", "city", "name")));
		// Closes the tab so that it does not stay open in the shared window.
		tab.getTabItem().dispose();
	}
}
