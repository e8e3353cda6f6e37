/*
 * Tests the analysis tabs on a window connected to an in-process server. Setup starts the window,
 * takes its connection and seeds shop with two orders and one customer. Each test opens a host
 * shell, creates tabs with the window and connection, sets their database or collection and
 * refreshes. It then waits until the shown documents, read by the shown helper as field names per
 * document, meet a condition. The current-operations test polls with a display timer for the
 * dialog titled "Current Operations", keeps its label text and closes it. Each test disposes its
 * host, which takes the tabs with it.
 */
package t3.eldanex.gui.tabs;

import static app.eldanex.gui.WindowFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.bson.Document;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.utils.connman.MongoServerConnection;
import app.utils.docsview.DocsPanel;
import t3.eldanex.gui.currentops.CurrentOpsTab;
import t3.eldanex.gui.stats.ServerStatsTab;
import t3.utils.document.DocumentAttribute;
import t3.utils.document.DocumentContainer;

/**
 * The analysis tabs as the main window opens them, on a connection to an in-process server: the
 * server status and build info tabs, the status charts, the database / collection statistics tabs,
 * and the current operations tab (the stand-in has no currentOp, so its error shows).
 */
class AnalysisTabsInWindowTest {

	@TempDir
	static Path home;
	private static MongoServerConnection connection;

	@BeforeAll
	static void start() throws Exception {
		connection = startWindow(home, true);
		connection.getDatabase("shop").getCollection("orders").insertMany(List.of(
				new Document("_id", 1).append("item", "pen"), new Document("_id", 2).append("item", "ink")));
		// A second collection in shop gives the statistics tabs two collections to report.
		connection.getDatabase("shop").getCollection("customers").insertOne(new Document("_id", 1));
	}

	@AfterAll
	static void stop() {
		stopWindow();
	}

	/**
	 * A plain shell with FillLayout, sized and opened, gives each tab a visible parent outside the
	 * tab folder.
	 */
	private static Shell host() {
		Shell host = new Shell(display);
		host.setLayout(new FillLayout());
		host.setSize(900, 700);
		host.open();
		return host;
	}

	/**
	 * Collects the text of every Label under the control, depth-first, one per line.
	 */
	private static String labels(Control control) {
		StringBuilder text = new StringBuilder();
		if (control instanceof Label label) {
			text.append(label.getText()).append('\n');
		}
		if (control instanceof org.eclipse.swt.widgets.Composite composite) {
			for (Control child : composite.getChildren()) {
				text.append(labels(child));
			}
		}
		return text.toString();
	}

	/** The fields of the shown documents, by document. */
	private static List<List<String>> shown(DocsPanel tab) {
		DocumentContainer container = tab.currentContainer();
		// Returns an empty list before any result is shown, so the waitFor conditions can run
		// before the tab has loaded.
		if (container == null) {
			return List.of();
		}
		return ((List<DocumentAttribute>) container.getDocuments()).stream()
				.map(d -> d.getChildren().stream().map(n -> n.getName()).toList()).toList();
	}

	@Test
	void serverStatusBuildInfoAndCharts() {
		Shell host = host();
		ServerStatusTab status = ServerStatusTab.create(host, window, connection);
		status.setDatabaseName("admin");
		status.refresh();
		waitFor(() -> !shown(status).isEmpty());
		assertTrue(shown(status).get(0).contains("uptime"));

		ServerInfoWindow info = ServerInfoWindow.create(host, window, connection);
		info.refresh();
		waitFor(() -> !shown(info).isEmpty());
		assertTrue(shown(info).get(0).contains("version"));

		ServerStatusPanel charts = ServerStatusPanel.create(host, connection);
		// Waits on the panel's chartsLogged field, since the charts show no documents to check.
		waitFor(() -> charts.chartsLogged);
		host.dispose();
	}

	@Test
	void databaseAndCollectionStatistics() {
		Shell host = host();
		DatabaseStatsTab db = DatabaseStatsTab.create(host, window, connection);
		db.setDatabaseName("shop");
		db.refresh();
		waitFor(() -> !shown(db).isEmpty());
		assertTrue(shown(db).get(0).contains("collections"));

		CollectionStatsTab orders = CollectionStatsTab.create(host, window, connection);
		orders.setDatabaseName("shop");
		orders.setCollectionName("orders");
		orders.refresh();
		waitFor(() -> !shown(orders).isEmpty());
		assertTrue(shown(orders).get(0).contains("count"));

		ServerStatsTab all = ServerStatsTab.create(host, window, connection);
		all.setDatabaseName("shop");
		all.refresh();
		// Two documents are expected, as many as the collections seeded in shop.
		waitFor(() -> shown(all).size() == 2);
		host.dispose();
	}

	@Test
	void currentOperationsShowTheServersRefusal() {
		Shell host = host();
		AtomicReference<String> message = new AtomicReference<>();
		// Re-arms itself every 100 ms until a dialog with that title exists, then keeps its label
		// text and closes it so the test is not left waiting on it.
		Runnable closer = new Runnable() {
			@Override
			public void run() {
				for (Shell dialog : display.getShells()) {
					if ("Current Operations".equals(dialog.getText())) {
						message.set(labels(dialog));
						dialog.close();
						return;
					}
				}
				display.timerExec(100, this);
			}
		};
		// The timer is armed before the tab is created and refreshed, so the dialog is caught
		// whenever it appears.
		display.timerExec(100, closer);
		CurrentOpsTab ops = CurrentOpsTab.create(host, window, connection, "shop", null);
		ops.refresh();
		waitFor(() -> message.get() != null);
		// The dialog's text must mention the command the server refused, and the tab shows no
		// documents.
		assertTrue(message.get().contains("currentOp"));
		assertEquals(0, shown(ops).size());
		host.dispose();
	}
}
