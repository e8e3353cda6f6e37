/*
 * Opens the "local" connection in the main window's tree and walks down to shop's Collections
 * folder to find orders. It also drives Add View on a selected database through the collection
 * picker. The picker is answered by a 100 ms display timer queued before addViewToSelected runs:
 * it records the picker's rows, selects orders and double-clicks the table, then closes the
 * message dialog that follows and keeps its title. The local waitForItem takes a predicate on the
 * item, which the first lookup uses to accept only a connection node named local.
 */
package app.eldanex.gui;

import static app.eldanex.gui.WindowFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.bson.Document;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.utils.connman.MongoServerConnection;
import t3.utils.connlist.ConnectionTreeNode;
import t3.utils.gui.connection.CollectionPickerDialog;

/**
 * The connection tree of the main window: a connection opened in the window shows its databases,
 * and a database its collections; Add View on a database asks for the collection in the collection
 * picker.
 */
class ConnectionTreeTest {

	@TempDir
	static Path home;
	private static MongoServerConnection connection;

	@BeforeAll
	static void start() throws Exception {
		connection = startWindow(home, true);
		// The one document makes shop hold data on the server so that it shows as a database.
		connection.getDatabase("shop").getCollection("orders").insertOne(new Document("_id", 1));
	}

	@AfterAll
	static void stop() {
		stopWindow();
	}

	@Test
	void openConnectionShowsDatabasesAndCollections() {
		OpenConnectionsTreeView view = window.getTreeView();
		TreeItem local = waitForItem(() -> view.getTree().getItems(), "local",
				item -> item.getData() instanceof ConnectionTreeNode);
		// "shop" got its data after the connection was listed: Refresh lists the databases again.
		view.getTree().setSelection(local);
		view.addSelected();
		view.getTreeViewer().expandToLevel(local.getData(), 1);
		// The predicate item -> true accepts any item, so these lookups match on text alone.
		TreeItem shop = waitForItem(local::getItems, "shop", item -> true);

		view.getTreeViewer().expandToLevel(shop.getData(), 1);
		TreeItem collections = waitForItem(shop::getItems, "Collections", item -> true);
		view.getTreeViewer().expandToLevel(collections.getData(), 1);
		waitForItem(collections::getItems, "orders", item -> true);
	}

	@Test
	void addViewAsksForTheCollectionInThePicker() {
		OpenConnectionsTreeView view = window.getTreeView();
		TreeItem local = waitForItem(() -> view.getTree().getItems(), "local",
				item -> item.getData() instanceof ConnectionTreeNode);
		view.getTree().setSelection(local);
		view.addSelected();
		view.getTreeViewer().expandToLevel(local.getData(), 1);
		TreeItem shop = waitForItem(local::getItems, "shop", item -> true);
		view.getTree().setSelection(shop);

		// A double-click on the "orders" row chooses it; one name goes on to the view editor, which
		// without a licence for it answers with the edition notice.
		java.util.List<String> rows = new java.util.ArrayList<>();
		String[] notice = new String[1];
		long deadline = System.currentTimeMillis() + 30_000;
		Runnable[] driver = new Runnable[1];
		// While the picker is open, each poll adds its rows again, selects orders and sends the
		// double-click. Polling continues every 100 ms until the message dialog has been seen or
		// 30 s have passed.
		driver[0] = () -> {
			for (Shell open : display.getShells()) {
				if (open.getData() instanceof CollectionPickerDialog) {
					Table table = find(open, Table.class);
					for (TableItem item : table.getItems()) {
						rows.add(item.getText());
						if (item.getText().equals("orders")) {
							table.setSelection(item);
						}
					}
					table.notifyListeners(SWT.MouseDoubleClick, null);
				} else if (open.getData() instanceof MessageDialog) {
					notice[0] = open.getText();
					open.close();
					return;
				}
			}
			if (System.currentTimeMillis() < deadline) {
				display.timerExec(100, driver[0]);
			}
		};
		display.timerExec(100, driver[0]);
		// Runs with shop selected; pumpUntil keeps the display running until the notice's title
		// has been caught.
		window.getTreeHelper().addViewToSelected();
		pumpUntil(() -> notice[0] != null);

		assertTrue(rows.contains("orders"), () -> "rows " + rows);
		assertEquals("Not Available in Your Edition", notice[0]);
	}

	private static TreeItem waitForItem(Supplier<TreeItem[]> items, String text, Predicate<TreeItem> kind) {
		// The one-element array lets the polling lambda hand out its match.
		TreeItem[] found = new TreeItem[1];
		pumpUntil(() -> {
			// Each poll reads the children again through the supplier, keeps those the predicate
			// accepts, and takes the first whose text starts with the name.
			found[0] = Arrays.stream(items.get()).filter(kind).filter(i -> i.getText().startsWith(text)).findFirst()
					.orElse(null);
			return found[0] != null;
		});
		// If pumpUntil stops without a match, the failure lists the texts the items had.
		assertTrue(found[0] != null,
				() -> "no item " + text + " among " + Arrays.stream(items.get()).map(TreeItem::getText).toList());
		return found[0];
	}
}
