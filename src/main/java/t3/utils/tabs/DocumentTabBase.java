package t3.utils.tabs;

import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

import app.eldanex.gui.DatabaseInfoBar;
import app.eldanex.gui.TreeNodeType;
import app.utils.DocumentQueryResult;
import app.utils.Feature;
import app.utils.connman.MongoServerConnection;
import app.utils.docsview.DocsCallback;
import app.utils.docsview.FeatureGatedView;
import t3.eldanex.mongodb.app.MongoApp;
import t3.utils.document.DocumentAttribute;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.settings.view.AiViewType;
import t3.utils.state.CompositeBase;

/**
 * Base of the tabs that show server, database, collection or index information as documents: the
 * documents panel of one connection, opened for a feature, with the connection / database /
 * collection bar as its header. Its state (connection, names, view type) is saved with the
 * session, and a restored tab finds its connection again by the saved id.
 */
public abstract class DocumentTabBase extends FeatureGatedView implements DocsCallback {

	protected final Image refreshIcon = IconRegistry.getImage(IconKey.Refresh);

	/** Set while a restored tab waits for its connection; the tab reloads when it is shown then. */
	protected boolean reloadPending;

	private DatabaseInfoBar header;

	protected DocumentTabBase(Composite parent, int style, MongoApp host, MongoServerConnection connection, Feature feature) {
		super(parent, style, host, feature);
		setConnection(connection);
		// onClose runs from the dispose listener, after the widget is disposed.
		addDisposeListener(e -> onClose());
	}

	/** Registers the tab with the saved session once it is built. */
	public void initialize() {
		registerRestorable();
	}

	/** Ends the busy state of the last read, before its result is shown. */
	public void resetView() {
		clearStatus();
	}

	/**
	 * Shows documents read in the background, each under its label (called from any thread;
	 * dropped once the tab is closed).
	 */
	public void showReadDocuments(List<DocumentAttribute> documents, List<String> labels) {
		// Posted to the UI thread. labels must be at least as long as documents, since each
		// document takes the label at its index.
		asyncExecOnUiThread(() -> {
			resetView();
			DocumentQueryResult result = new DocumentQueryResult();
			for (int i = 0; i < documents.size(); i++) {
				// The name is set on the document object itself, so the caller's documents are
				// changed too.
				documents.get(i).setName(labels.get(i));
				result.addDocument(documents.get(i));
			}
			showResultSet(result, false);
		});
	}

	/** Called when the tab goes away. */
	public void onClose() {
	}

	@Override
	public void prepareRestore() {
		super.prepareRestore();
		// After the base preparation, this makes the next onShown with a connection reload the
		// restored tab.
		reloadPending = true;
	}

	@Override
	public void onShown() {
		super.onShown();
		// Without a connection the reload stays pending and is tried again the next time the tab
		// is shown.
		if (reloadPending && isConnected()) {
			refresh();
		}
	}

	@Override
	public String getDatabaseName() {
		return database;
	}

	@Override
	public String getCollectionName() {
		return collection;
	}

	public void setDatabaseName(String databaseName) {
		setDatabase(databaseName);
		// The header exists only after addHeader and may already be disposed. The name is stored
		// either way.
		if (header != null && !header.isDisposed()) {
			header.setDatabase(databaseName);
		}
	}

	public void setCollectionName(String collectionName) {
		setCollection(collectionName);
		if (header != null && !header.isDisposed()) {
			header.setCollection(collectionName);
		}
	}

	/** The connection / database / collection bar at the top, with the index when one is given. */
	protected void addHeader(Composite parent, Optional<String> index) {
		// Without a collection, the bar shows the database level only.
		header = DatabaseInfoBar.create(parent, getConnection(), database, collection,
				collection == null ? TreeNodeType.NONE : TreeNodeType.COLLECTION, index);
	}

	// ---- what the shown documents allow ----

	public boolean canEditDocuments(boolean checkOnly) {
		return true;
	}

	public boolean canDeleteDocuments(boolean selectAll) {
		return true;
	}

	public boolean canInsertDocuments(boolean checkOnly) {
		return true;
	}

	/** A tab that allows no change to its documents is read-only. */
	@Override
	public boolean isReadOnly() {
		// Read-only when the base view says so, or when editing, deleting and inserting are all
		// refused.
		return super.isReadOnly() || !(canEditDocuments(true) || canDeleteDocuments(false) || canInsertDocuments(true));
	}

	// ---- saved state ----

	/** The connection the tab works on (read back by restoreConnection). */
	protected void saveTabState(CompositeBase state) {
		// Nothing is saved when the connection has no id.
		if (getConnectionUuid() != null) {
			state.put("connectionId", getConnectionUuid().toString());
		}
	}

	/** The view type shown (tree, table or JSON). */
	protected void saveViewState(CompositeBase state) {
		// Saved by enum name and read back with valueOf, so renaming a view type breaks restoring
		// saved sessions.
		state.put("viewType", currentViewType().name());
	}

	/** Shows the saved view type again, then finds the saved connection. */
	@Override
	public void restoreConnection(CompositeBase state, Consumer<MongoServerConnection> onConnected) {
		Object viewType = state.get("viewType");
		if (viewType != null) {
			// An unknown name makes valueOf throw IllegalArgumentException before the connection
			// is restored.
			selectViewType(AiViewType.valueOf(viewType.toString()));
		}
		// The view type is selected before the connection is looked up.
		super.restoreConnection(state, onConnected);
	}
}
