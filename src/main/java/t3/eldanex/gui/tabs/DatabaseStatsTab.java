/*
 * Shows the dbStats document of one database as a fully expanded tree, with size statistics given
 * a formatted display text. create() builds a tab and calls initialize() on it. A restored tab
 * instead takes its database from the saved model and refreshes once its connection is restored.
 * refresh() asks the connection's stats reader for the document, marks the size fields and passes
 * the single document or the failure to the base tab. buildModel() writes the tab state, the view
 * state and the database name for the session.
 */
package t3.eldanex.gui.tabs;

import java.util.List;
import java.util.Set;

import org.eclipse.swt.widgets.Composite;

import app.eldanex.gui.AppWindow;
import app.utils.DocumentMessages;
import app.utils.DocumentQueryResult;
import app.utils.connman.MongoServerConnection;
import t3.utils.document.DisplayTextSource;
import t3.utils.document.DocumentAttribute;
import t3.utils.document.DocumentNode;
import t3.utils.gui.connection.MessageDialogs;
import t3.utils.state.CompositeBase;
import t3.utils.state.CompositeKind;

/**
 * Tab showing the statistics of one database (dbStats), opened through create() or rebuilt from a
 * saved DatabaseStatsTabModel.
 */
public final class DatabaseStatsTab extends AbstractDocumentTab {
	/* statistics whose values are shown through the size formatter */
	private static final Set<String> sizeStats = Set.of("avgObjSize", "dataSize", "storageSize", "indexSize",
			"totalSize", "fileSize", "fsUsedSize", "fsTotalSize");

	/**
	 * Only this path calls initialize(); the restoring constructor does not.
	 */
	public static DatabaseStatsTab create(Composite parent, AppWindow appWindow, MongoServerConnection connection) {
		DatabaseStatsTab tab = new DatabaseStatsTab(parent, appWindow, connection);
		tab.initialize();
		return tab;
	}

	private DatabaseStatsTab(Composite parent, AppWindow appWindow, MongoServerConnection connection) {
		super(parent, appWindow, connection);
		statusLabel.setText("Database Statistics");
	}

	/**
	 * Parent and appWindow come from the kind, and the connection starts as null. refresh() is
	 * queued on the UI thread once restoreConnection calls back with the connection.
	 */
	DatabaseStatsTab(DatabaseStatsTabModel tabModel, CompositeKind kind) {
		this((Composite) kind.get("parent"), (AppWindow) kind.get("appWindow"), null);
		this.database = (String) tabModel.get("database");
		prepareRestore();

		restoreConnection(tabModel, (connection) -> asyncExecOnUiThread(this::refresh));
	}

	@Override
	public void refresh() {
		// A second refresh while a read is running is refused with a message.
		if (busy) {
			MessageDialogs.showInfo(getShell(), "Busy", "Previous operation still running!");
			return;
		}

		getConnection().getStatsReader().readDatabaseStats(database, stats -> {
			for (DocumentNode field : stats.getFields(true)) {
				// Only numeric values of the listed statistics get a display text; the node's
				// value itself stays the number.
				if (sizeStats.contains(field.getName()) && field.getValue() instanceof Number size) {
					field.putExtension(DisplayTextSource.class, (DisplayTextSource) () -> DocumentMessages.formatBytes(size));
				}
			}
			showReadDocuments(List.of(stats), List.of("(1) {database stats}"));
		}, e -> showFailure("Database Statistics", e));
		startStatus("Reading statistics", true, false);
		reloadPending = false;
	}

	@Override
	public void showResultSet(DocumentQueryResult data, boolean isSort) {
		if (isDisposed()) return;

		super.showResultSet(data, isSort);

		// Expands every node so each statistic shows without clicking.
		viewPane.getTreeView().getViewer().expandAll();
	}

	public final DatabaseStatsTabModel buildModel() {
		DatabaseStatsTabModel tabModel = new DatabaseStatsTabModel();

		saveTabState(tabModel);
		saveViewState(tabModel);

		// Without a database, the key is left out of the model.
		if (database != null) tabModel.put("database", database);

		return tabModel;
	}

	@Override
	public CompositeBase getState() {
		return buildModel();
	}
}
