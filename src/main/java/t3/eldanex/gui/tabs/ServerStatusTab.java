/*
 * Shows the server's serverStatus document in a document tab, read through the connection's stats
 * reader and fully expanded in the tree view. create() builds and initializes a tab for a live
 * connection. The package-private constructor rebuilds one from a saved model: it pins the
 * database to "admin" and reads the status once the connection is restored. buildModel(), also
 * returned by getState(), writes the tab and view state back into a new model.
 */
package t3.eldanex.gui.tabs;

import java.util.List;

import org.eclipse.swt.widgets.Composite;

import com.mongodb.MongoException;

import app.eldanex.gui.AppWindow;
import app.utils.DocumentQueryResult;
import app.utils.connman.MongoServerConnection;
import t3.utils.gui.connection.MessageDialogs;
import t3.utils.logging.TelemetryReporter;
import t3.utils.state.CompositeBase;
import t3.utils.state.CompositeKind;

/**
 * Tab showing the serverStatus document of the server, opened through create() or rebuilt from a
 * saved ServerStatusTabModel.
 */
public final class ServerStatusTab extends AbstractDocumentTab {

	public static ServerStatusTab create(Composite parent, AppWindow appWindow, MongoServerConnection connection) {
		ServerStatusTab tab = new ServerStatusTab(parent, appWindow, connection);
		tab.initialize();
		return tab;
	}

	private ServerStatusTab(Composite parent, AppWindow appWindow, MongoServerConnection connection) {
		super(parent, appWindow, connection);
		statusLabel.setText("Server Status");
	}

	ServerStatusTab(ServerStatusTabModel tabModel, CompositeKind kind) {
		// The connection starts as null here; restoreConnection below supplies it and then
		// schedules refresh on the UI thread.
		this((Composite) kind.get("parent"), (AppWindow) kind.get("appWindow"), null);
		this.database = "admin";
		prepareRestore();

		restoreConnection(tabModel, (connection) -> asyncExecOnUiThread(this::refresh));
	}

	@Override
	public void refresh() {
		// While an earlier operation still runs, no second read is started; the user is told
		// instead.
		if (busy) {
			MessageDialogs.showInfo(getShell(), "Busy", "Previous operation still running!");
			return;
		}

		getConnection().getStatsReader().readServerStatus(status -> {
			TelemetryReporter.INSTANCE.logServerStatusSuccessful();
			showReadDocuments(List.of(status), List.of("(1) {server status}"));
		}, e -> {
			if (e instanceof MongoException mongoException) {
				TelemetryReporter.INSTANCE.logFailedReadingServerStatus(mongoException);
			}
			showFailure("Server Status", e);
		});
		startStatus("Reading server status", true, false);
		reloadPending = false;
	}

	@Override
	public void showResultSet(DocumentQueryResult data, boolean isSort) {
		if (isDisposed()) return;

		super.showResultSet(data, isSort);

		// Expands every node so the whole status document is visible at once.
		viewPane.getTreeView().getViewer().expandAll();
	}

	public final ServerStatusTabModel buildModel() {
		ServerStatusTabModel tabModel = new ServerStatusTabModel();

		saveTabState(tabModel);
		saveViewState(tabModel);

		return tabModel;
	}

	@Override
	public CompositeBase getState() {
		return buildModel();
	}
}
