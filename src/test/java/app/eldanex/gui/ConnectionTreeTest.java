package app.eldanex.gui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.bson.Document;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.utils.connman.Connection2;
import app.utils.connman.ConnectionSettings;
import app.utils.connman.mongodb.MongoClientBuilder;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import t3.utils.connlist.ConnectionTreeNode;
import t3.utils.connlist.TreeViewerHolder;
import t3.utils.connman.model.ServerEntry;

/**
 * The connection tree of the main window (its tree, viewer and content provider over the node
 * model): an opened connection shows its databases, and a database its collections.
 */
class ConnectionTreeTest {

	@TempDir
	static Path home;
	private static MongoServer mongo;
	private static Display display;
	private static Shell shell;
	private static Connection2 connection;
	private static TreeViewerHolder view;

	@BeforeAll
	static void start() throws Exception {
		System.setProperty("user.home", home.toString());
		mongo = new MongoServer(new MemoryBackend());
		int port = mongo.bind().getPort();
		ConnectionSettings local = new ConnectionSettings();
		local.setName("local");
		local.setStandaloneAddress(new ServerEntry("localhost", port));
		local.setServerSelectionTimeoutMs(3000);

		connection = MongoClientBuilder.getInstance().build(local);
		connection.getDatabase("shop").getCollection("orders").insertOne(new Document("_id", 1));

		display = Display.getDefault();
		shell = new Shell(display);
		shell.setLayout(new FillLayout());
		shell.setSize(600, 700);
		view = new TreeViewerHolder(shell) {
			@Override
			public void updateContent() {
				treeViewer.refresh();
			}

			@Override
			protected void populateContextMenu(Menu menu) {
			}

			@Override
			protected void onItemActivated(Object item) {
			}
		};
		shell.open();
	}

	@AfterAll
	static void stop() {
		shell.dispose();
		connection.close();
		mongo.shutdownNow();
	}

	@Test
	void openConnectionShowsDatabasesAndCollections() {
		// The tree is given its connections the way the main window gives them.
		view.getTreeViewer().setInput(new ArrayList<>(List.of(ConnectionTreeNode.create(connection))));
		TreeItem local = waitForItem(() -> view.getTree().getItems(), "local",
				item -> item.getData() instanceof ConnectionTreeNode);
		view.getTreeViewer().expandToLevel(local.getData(), 1);
		TreeItem shop = waitForItem(local::getItems, "shop", item -> true);

		view.getTreeViewer().expandToLevel(shop.getData(), 1);
		TreeItem collections = waitForItem(shop::getItems, "Collections", item -> true);
		view.getTreeViewer().expandToLevel(collections.getData(), 1);
		waitForItem(collections::getItems, "orders", item -> true);
	}

	private static TreeItem waitForItem(java.util.function.Supplier<TreeItem[]> items, String text,
			java.util.function.Predicate<TreeItem> kind) {
		TreeItem[] found = new TreeItem[1];
		waitFor(() -> {
			found[0] = Arrays.stream(items.get()).filter(kind).filter(i -> i.getText().startsWith(text)).findFirst().orElse(null);
			return found[0] != null;
		});
		assertTrue(found[0] != null, () -> "no item " + text + " among " + List.of(items.get()).stream().map(TreeItem::getText).toList());
		return found[0];
	}

	private static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10_000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			if (!display.readAndDispatch()) {
				display.timerExec(50, () -> {});
				display.sleep();
			}
		}
	}
}
