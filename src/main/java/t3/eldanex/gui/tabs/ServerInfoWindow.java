/*
 * Shows the server's buildInfo document as a fully expanded tree in a tab. create() only
 * constructs it, with no initialize() call, and there is no restoring constructor. refresh() asks
 * the connection's stats reader for the document and passes it, or the failure, to the base tab.
 */
package t3.eldanex.gui.tabs;

import java.util.List;

import org.eclipse.swt.widgets.Composite;

import app.eldanex.gui.AppWindow;
import app.utils.DocumentQueryResult;
import app.utils.connman.MongoServerConnection;
import t3.utils.gui.connection.MessageDialogs;

/**
 * Tab showing the build information of the server (buildInfo: version, git version, modules,
 * storage engines). It is not kept with the session.
 */
public final class ServerInfoWindow extends AbstractDocumentTab {

	public static ServerInfoWindow create(Composite parent, AppWindow appWindow, MongoServerConnection connection) {
		return new ServerInfoWindow(parent, appWindow, connection);
	}

	private ServerInfoWindow(Composite parent, AppWindow appWindow, MongoServerConnection connection) {
		super(parent, appWindow, connection);
		statusLabel.setText("Server Build Info");
	}

	@Override
	public void refresh() {
		// Refuses a second read while one is still running.
		if (busy) {
			MessageDialogs.showInfo(getShell(), "Busy", "Previous operation still running!");
			return;
		}

		getConnection().getStatsReader().readBuildInfo(
				info -> showReadDocuments(List.of(info), List.of("(1) {build info}")),
				e -> showFailure("Server Build Info", e));
		startStatus("Reading build info", true, false);
	}

	@Override
	public void showResultSet(DocumentQueryResult data, boolean isSort) {
		if (isDisposed()) return;

		super.showResultSet(data, isSort);

		// Expands every node so all build fields show at once.
		viewPane.getTreeView().getViewer().expandAll();
	}
}
