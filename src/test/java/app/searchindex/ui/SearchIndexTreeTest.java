package app.searchindex.ui;

import static app.eldanex.gui.WindowFixture.*;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import org.bson.Document;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.eldanex.gui.OpenConnectionsTreeView;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.MongoVersion;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import t3.utils.connman.model.ServerEntry;
import t3.utils.swt.tabs.TabItem;

/**
 * With the searchIndexes flag, a collection of a server of 6.0.7 or later has a Search Indexes
 * folder in the connection tree; its "Open Search Indexes" opens the collection's Search Indexes
 * tab, which lists the indexes with $listSearchIndexes. The in-process server has no such stage:
 * the tab shows that the deployment has no search indexes, and the tree's folder reads the count.
 */
class SearchIndexTreeTest {

	@TempDir
	static Path home;

	@BeforeAll
	static void start() throws Exception {
		// Set before the server and the window start, as the folder shows only with the flag.
		System.setProperty("3t.featureFlags", "searchIndexes=true");
		startServer(home);
		// The in-process server, as a 7.0 server by its version.
		mongo.shutdownNow();
		mongo = new MongoServer(new MemoryBackend().version(new MongoVersion() {
			@Override
			public List<Integer> getVersionArray() {
				return List.of(7, 0, 0);
			}

			@Override
			public int getWireVersion() {
				return 21;
			}
		}));
		local.setStandaloneAddress(new ServerEntry("localhost", mongo.bind().getPort()));
		openWindow();
		connect(true).getDatabase("shop").getCollection("orders").insertOne(new Document("_id", 1));
	}

	@AfterAll
	static void stop() {
		stopWindow();
	}

	@Test
	void searchIndexFolderOpensTheTabWithTheServersAnswer() {
		OpenConnectionsTreeView view = window.getTreeView();
		TreeItem local = waitForItem(() -> view.getTree().getItems(), "local");
		view.getTree().setSelection(local);
		view.addSelected();
		// Walks local, shop, Collections, orders; each level is expanded before its children are
		// looked for, and the supplier reads the children afresh on each call.
		TreeItem orders = waitForItem(
				expand(view, waitForItem(expand(view, waitForItem(expand(view, local), "shop")), "Collections")), "orders");
		TreeItem folder = waitForItem(expand(view, orders), "Search Indexes");

		view.getTree().setSelection(folder);
		Menu context = view.getTree().getMenu();
		// Show is sent by hand, as opening the menu would, so listeners that fill it for the
		// selected folder run before its items are searched.
		context.notifyListeners(SWT.Show, new Event());
		MenuItem open = Arrays.stream(context.getItems()).filter(i -> i.getText().equals("Open Search Indexes"))
				.findFirst().orElseThrow(() -> new AssertionError(Arrays.stream(context.getItems()).map(MenuItem::getText).toList()));
		open.notifyListeners(SWT.Selection, new Event());
		context.notifyListeners(SWT.Hide, new Event());

		TabItem tab = Arrays.stream(window.getTabFolder().getTabItems())
				.filter(t -> t.getTabControl() instanceof SearchIndexTab).findFirst().orElseThrow();
		waitFor(() -> visibleLabels((Composite) tab.getTabControl())
				.contains("Search indexes are not available on this deployment."));
		waitFor(() -> folder.getText().equals("Search Indexes (0)"));
	}

	/**
	 * isVisible is false under a hidden parent as well, so labels of hidden panes are left out.
	 */
	private static List<String> visibleLabels(Composite parent) {
		List<String> texts = new ArrayList<>();
		for (Control child : parent.getChildren()) {
			if (child instanceof Label label && label.isVisible()) {
				texts.add(label.getText());
			} else if (child instanceof Composite composite) {
				texts.addAll(visibleLabels(composite));
			}
		}
		return texts;
	}

	/** Expands the item by its path, as its arrow does. */
	private static Supplier<TreeItem[]> expand(OpenConnectionsTreeView view, TreeItem item) {
		// Each parent's data is put in front, so the path runs from the root down to the item;
		// level 1 expands only the item itself.
		List<Object> path = new ArrayList<>();
		for (TreeItem i = item; i != null; i = i.getParentItem()) {
			path.add(0, i.getData());
		}
		view.getTreeViewer().expandToLevel(new TreePath(path.toArray()), 1);
		return item::getItems;
	}
}
