/*
 * Lists the collection statistics of a database as one document per collection. refresh refuses
 * while an earlier operation is busy; otherwise it asks the stats reader for every collection's
 * stats, labels each result by its position and namespace, and shows them.
 */
package t3.eldanex.gui.stats;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Composite;

import app.eldanex.gui.AppWindow;
import app.utils.connman.MongoServerConnection;
import t3.eldanex.gui.tabs.AbstractDocumentTab;
import t3.utils.document.DocumentAttribute;
import t3.utils.gui.connection.MessageDialogs;

/**
 * Tab showing the statistics of every collection of a database (collStats each), one document per
 * collection in name order. It is not kept with the session.
 */
public final class ServerStatsTab extends AbstractDocumentTab {

	public static ServerStatsTab create(Composite parent, AppWindow appWindow, MongoServerConnection connection) {
		return new ServerStatsTab(parent, appWindow, connection);
	}

	private ServerStatsTab(Composite parent, AppWindow appWindow, MongoServerConnection connection) {
		super(parent, appWindow, connection);
		statusLabel.setText("Collection Statistics");
	}

	@Override
	public void refresh() {
		if (busy) {
			MessageDialogs.showInfo(getShell(), "Busy", "Previous operation still running!");
			return;
		}

		getConnection().getStatsReader().readAllCollectionStats(database, all -> {
			List<String> labels = new ArrayList<>();
			for (DocumentAttribute stats : all) {
				// Labels count from 1 in the reader's order: the second document with ns
				// 'shop.orders' gets '(2) {shop.orders}'.
				labels.add("(" + (labels.size() + 1) + ") {" + stats.getValueAtPath("ns") + "}");
			}
			showReadDocuments(all, labels);
		}, e -> showFailure("Collection Statistics", e));
		startStatus("Reading statistics", true, false);
	}
}
