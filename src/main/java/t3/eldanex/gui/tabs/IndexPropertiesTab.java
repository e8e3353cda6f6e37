/*
 * Shows the properties of one index as an expanded document tree. `refresh` hands this tab to
 * IndexPropertiesService as the receiver of results, which later arrive through showResultSet. A
 * new tab comes from `create`, which calls initialize after construction and binds the tab to its
 * TabItem. A restored tab reads the database, the "collectionOrView" key and the index name from
 * the model, then reconnects and refreshes. The tab colour comes from the connection's colour
 * manager, keyed by database, collection group, collection and index.
 */
package t3.eldanex.gui.tabs;

import com.google.common.base.Strings;

import java.util.Optional;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;

import app.eldanex.gui.AppWindow;
import app.utils.DocumentQueryResult;
import app.utils.connman.MongoServerConnection;
import t3.utils.gui.connection.MessageDialogs;
import t3.utils.state.CompositeBase;
import t3.utils.state.CompositeKind;
import t3.tasks.ui.Refreshable;
import t3.utils.swt.tabs.TabItem;

public final class IndexPropertiesTab extends AbstractDocumentTab implements Refreshable {
	private final TabItem tabItem;
	protected String indexName;
	private static final String tabTypeName = "IndexPropertiesTab";
	private final IndexPropertiesService propertiesService = new IndexPropertiesService();

	public static IndexPropertiesTab create(Composite parent, AppWindow appWindow, MongoServerConnection connection, String database, String collection, String indexName, TabItem tabItem) {
		IndexPropertiesTab tab = new IndexPropertiesTab(parent, appWindow, connection, database, collection, indexName, tabItem);
		tab.initialize();
		return tab;
	}

	private IndexPropertiesTab(Composite parent, AppWindow appWindow, MongoServerConnection connection, String database, String collection, String indexName, TabItem tabItem) {
		// The index name is passed as the view name, so it appears in the header.
		super(parent, appWindow, connection, database, collection, Optional.of(indexName));
		this.tabItem = tabItem;
		this.indexName = indexName;

		statusLabel.setText("Index Properties:");

		// Makes this tab the content shown by the given TabItem.
		tabItem.setControl(this);
	}

	IndexPropertiesTab(IndexPropertiesTabModel tabModel, CompositeKind kind) {
		// A missing database or collection becomes an empty string; the index name is passed as
		// stored.
		this((Composite) kind.get("parent"), (AppWindow) kind.get("appWindow"), null, Strings.nullToEmpty((String) tabModel.get("database")), Strings.nullToEmpty((String) tabModel.get("collectionOrView")),
				(String) tabModel.get("indexName"), (TabItem) kind.get("tabItem"));
		prepareRestore();

		restoreConnection(tabModel, (connection) -> asyncExecOnUiThread(() -> {
			// The restore path built the tab with a null connection, so the restored one must be
			// set before refresh reads it.
			setConnection(connection);
			refresh();
		}));
	}

	@Override
	public void refresh() {
		// Refuses a second refresh while one is still running, and tells the user with an info
		// dialog.
		if (busy) {
			MessageDialogs.showInfo(getShell(), "Busy", "Previous operation still running!");
			return;
		}

		// Results arrive later through showResultSet, because this tab is passed as the callback.
		propertiesService.readIndexProperties(getConnection(), database, collection, indexName, this);
		startStatus("Reading index properties", true, false);
		reloadPending = false;
	}

	@Override
	public void showResultSet(DocumentQueryResult data, boolean isSort) {
		if (isDisposed()) return;

		super.showResultSet(data, isSort);

		viewPane.getTreeView().getViewer().expandAll();
	}

	@Override
	public Color getColor() {
		// Collection names that MongoServerConnection reports as system names use the "$System" colour
		// group; all others use "$Collections".
		String type = MongoServerConnection.isSystemCollection(getDatabaseName(), getCollectionName()) ? "$System" : "$Collections";

		// Without a connection there is no colour manager, so the result is null.
		return getConnection() == null
				? null
				: getConnection().getColorManager().getColor(getDatabaseName(), type, getCollectionName(), indexName);
	}

	/**
	 * All three keys are stored even when null. "collectionOrView" is the key the restore
	 * constructor reads back.
	 */
	public final IndexPropertiesTabModel buildModel() {
		IndexPropertiesTabModel tabModel = new IndexPropertiesTabModel();

		saveTabState(tabModel);
		saveViewState(tabModel);

		tabModel.put("database", database);
		tabModel.put("collectionOrView", collection);
		tabModel.put("indexName", indexName);

		return tabModel;
	}

	@Override
	public CompositeBase getState() {
		return buildModel();
	}
}
