/*
 * Shows one collection's statistics as a single expanded document tree. `refresh` asks the
 * connection's stats reader for the statistics and passes a success callback and a failure
 * callback. Each callback returns at once if the display is disposed; otherwise it moves its work
 * onto the SWT UI thread with asyncExec. On success, size-like fields are given a byte-formatted
 * display text, and the document is wrapped in a DocumentQueryResult and shown. `buildModel` saves
 * the tab; the restore constructor reads the database and collection back and refreshes once the
 * connection is restored.
 */
package t3.eldanex.gui.tabs;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

import app.eldanex.gui.AppWindow;
import app.eldanex.gui.WorkspaceNavigator;
import app.utils.DocumentQueryResult;
import app.utils.DocumentMessages;
import app.utils.connman.MongoServerConnection;
import t3.utils.document.DisplayTextSource;
import t3.utils.document.DocumentAttribute;
import t3.utils.gui.connection.MessageDialogs;
import t3.utils.query.find.FindQuery;
import t3.utils.state.CompositeBase;
import t3.utils.state.CompositeKind;

public final class CollectionStatsTab extends AbstractDocumentTab {
	private static final String tabTypeName = "CollectionStatsTab";
	/* statistics whose values are shown through the size formatter */
	private static final List<Pattern> sizeStatPatterns = Collections.unmodifiableList(Sets.newHashSet(
		"fixed-record size", "bytes written from cache", "maximum internal page key size",
		"maximum leaf page value size", "checkpoint size", "file bytes available for reuse",
		"cursor-insert key and value bytes inserted", "cursor-remove key bytes removed",
		"maximum leaf page size", "size", "file size in bytes", "maximum leaf page key size",
		"leaf page key bytes discarded using prefix compression", "bytes read into cache", "file allocation unit size",
		"maximum internal page size", "internal page key bytes discarded using suffix compression",
		"cursor-update value bytes updated",

		"^avgObjSize", "^dataSize", "^storageSize", "^indexSize",
		"^fileSize", "^maxSize", "^extentFreeList.totalSize",
		"^totalIndexSize", "^indexSizes\\..*", "^lastExtentSize"
	).stream().map(s -> s + "$").map(Pattern::compile).collect(Collectors.toList()));

	/**
	 * Construction and initialize() are separate steps, so instances come from here or from
	 * restoration rather than from the bare constructor.
	 */
	public static CollectionStatsTab create(Composite parent, AppWindow appWindow, MongoServerConnection connection) {
		CollectionStatsTab tab = new CollectionStatsTab(parent, appWindow, connection);
		tab.initialize();
		return tab;
	}

	private CollectionStatsTab(Composite parent, AppWindow appWindow, MongoServerConnection connection) {
		super(parent, appWindow, connection);
		statusLabel.setText("Collection Statistics");
	}

	/**
	 * Passes a null connection, so the header is built with no database or collection. Both are
	 * read from the model afterwards, and refresh runs on the UI thread once restoreConnection
	 * supplies a connection.
	 */
	CollectionStatsTab(CollectionStatsTabModel tabModel, CompositeKind kind) {
		this((Composite) kind.get("parent"), (AppWindow) kind.get("appWindow"), null);
		this.database = (String) tabModel.get("database");
		this.collection = (String) tabModel.get("collection");

		restoreConnection(tabModel, (connection) -> asyncExecOnUiThread(this::refresh));
	}

	@Override
	public void onShown() {
		// Before initialization the whole method is skipped, including the base behaviour and the
		// navigator sync.
		if (!isInitialized()) return;

		super.onShown();

		// Moves the workspace navigator's selection to this tab's connection, database and
		// collection.
		WorkspaceNavigator.selectTargetByConnection(AppWindow.getInstance(), getConnection(), getDatabaseName(), getCollectionName());
	}

	@Override
	public void refresh() {
		// Refuses a second refresh while one is still running, and tells the user with an info
		// dialog.
		if (busy) {
			MessageDialogs.showInfo(getShell(), "Busy", "Previous operation still running!");
			return;
		}

		Display display = getDisplay();
		getConnection().getStatsReader().readCollectionStats(database, collection, stats -> {
			if (display.isDisposed()) return;
			// SWT widgets may only be touched on the UI thread, so rendering is posted there.
			display.asyncExec(() -> {
				resetView();

				// scaleSizeStats changes this same document in place and returns it.
				DocumentAttribute scaledStats = scaleSizeStats(stats);
				FindQuery query = FindQuery.create(getConnection(), database, collection);
				DocumentQueryResult data = new DocumentQueryResult(query);
				data.addDocument(scaledStats);
				scaledStats.setName("(1) {collection stats}");
				showResultSet(data, false);
			});
		}, e -> {
			if (display.isDisposed()) return;
			display.asyncExec(() -> showFailure("Collection Statistics", e));
		});
		// The status is started after the request has been issued. `reloadPending` is cleared.
		startStatus("Reading statistics", true, false);
		reloadPending = false;
	}

	/**
	 * For each field of the document, the field gets a display text if any pattern finds a match
	 * in its path. Plain names were given a trailing "$", so they match at the end of any path:
	 * "a.checkpoint size" matches "checkpoint size$". Caret patterns match only whole top-level
	 * paths, such as "indexSizes._id_" against "^indexSizes\..*$". Matching is case-sensitive, so
	 * "size$" does not match "storageSize". The display text casts the value to Number and formats
	 * it each time it is asked.
	 */
	private DocumentAttribute scaleSizeStats(DocumentAttribute stats) {
		stats.getFields(false).forEach(field -> {
			if (sizeStatPatterns.stream().anyMatch(pattern -> pattern.matcher(field.getPath()).find())) {
				field.putExtension(DisplayTextSource.class, (DisplayTextSource) () -> DocumentMessages.formatBytes((Number) field.getValue()));
			}
		});

		return stats;
	}

	@Override
	public void showResultSet(DocumentQueryResult data, boolean isSort) {
		// A callback posted earlier may run after the tab is closed, so a disposed tab is ignored.
		if (isDisposed()) return;

		super.showResultSet(data, isSort);

		// Expands every node once the base class has filled the tree.
		viewPane.getTreeView().getViewer().expandAll();
	}

	/**
	 * Saves tab and view state, then stores the database and collection only when they are
	 * non-null.
	 */
	public final CollectionStatsTabModel buildModel() {
		CollectionStatsTabModel tabModel = new CollectionStatsTabModel();

		saveTabState(tabModel);
		saveViewState(tabModel);

		if (database != null) tabModel.put("database", database);
		if (collection != null) tabModel.put("collection", collection);

		return tabModel;
	}

	@Override
	public CompositeBase getState() {
		return buildModel();
	}
}
