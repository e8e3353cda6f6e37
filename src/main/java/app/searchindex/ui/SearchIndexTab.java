/*
 * Hosts the search index tab for one collection: a namespace bar, a toolbar, info, warning and
 * error banners, and the index tree. refresh starts an asynchronous list call whose result or
 * failure is moved back onto the UI thread, where the loaded and queryable flags are set and the
 * tree is filled. Create, drop and update go through SearchIndexController; each installs a
 * handler that shows failures in a dialog and otherwise reloads the list. After each state change,
 * updateButtons recomputes toolbar enablement and hints from the selection, read-only mode and the
 * loaded, queryable and creating flags.
 */
package app.searchindex.ui;

import com.mongodb.MongoNamespace;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.pmw.tinylog.Logger;

import t3.common.oidc.Either;
import app.eldanex.gui.DatabaseInfoBar;
import app.eldanex.gui.TreeNodeType;
import t3.searchindex.CommandFailure;
import t3.searchindex.DeploymentState;
import t3.searchindex.IndexNameRegistry;
import t3.searchindex.NotSupportedError;
import t3.searchindex.SearchIndexMessages;
import t3.searchindex.SearchIndexService;
import app.vectorsearch.VectorSearchIndexEntry;
import app.vectorsearch.IndexSpec;
import t3.utils.actions.MenuAction;
import t3.utils.actions.ShortcutBinder;
import t3.utils.shortcuts.ShortcutTable;
import app.utils.connman.MongoServerConnection;
import t3.utils.gui.connection.MessageDialogs;
import t3.utils.gui.panels.MessageComposite;
import t3.utils.gui.panels.NotificationStyle;
import t3.utils.state.CompositeBase;
import t3.utils.state.CompositeKind;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.tabs.ConnectionInfo;

public final class SearchIndexTab extends ConnectionInfo {

	private static final String UNAVAILABLE_MESSAGE = "Search indexes are not available on this deployment.";
	private static final String SELECT_INDEX_MESSAGE = "Select an index to edit";
	private static final String TAB_ID = "SearchIndexTab";

	private final String database;
	private final String collection;
	private final SearchIndexService indexService;
	private final DatabaseInfoBar namespaceView;
	private final SearchIndexController indexActions;
	private final IndexToolbar toolbar;
	private final MessageComposite warningLabel;
	private final MessageBanner errorLabel;
	// Informational status, such as a pending-operation notice. Not a warning or
	// error, so neutral.
	private final MessageComposite infoLabel;
	private final IndexTreePanel indexTree;

	/**
	 * False until the first load finishes, whether it succeeds or fails; validateCreate reports a
	 * pending load while it is false.
	 */
	private boolean loaded;
	/**
	 * Future of the latest list call; refresh starts no new call while this one is unfinished.
	 */
	private CompletableFuture pendingLoad;
	/**
	 * Replaced only through showIndexes; handed to IndexNameRegistry when the create dialog opens.
	 */
	private List indexes = List.of();
	/**
	 * Set to false only by a NotSupportedError result, and back to true by any successful load.
	 */
	private boolean queryable = true;
	/**
	 * True from the before-create callback until the created handler runs, and fed into
	 * validateCreate in between.
	 */
	private boolean creating;

	/**
	 * Creates the tab and loads the vector search indexes of the collection.
	 *
	 */
	public static SearchIndexTab create(Composite parent, MongoServerConnection connection, String database, String collection) {
		SearchIndexTab tab = new SearchIndexTab(parent, connection, database, collection, new SearchIndexService());
		tab.onCreated();
		// The first load starts right away; loaded stays false until it ends.
		tab.refresh();
		return tab;
	}

	public SearchIndexTab(SearchIndexTabDescriptor savedState, CompositeKind parent) {
		this((Composite) parent.get("parent"), null, (String) savedState.get("database"),
				(String) savedState.get("collection"), new SearchIndexService());
		// The tab is built without a connection, so refresh cannot load yet; once the connection
		// is restored, this callback updates the info bar and buttons and then starts the first
		// load through runLater.
		restoreConnection(savedState, (Consumer<MongoServerConnection>) connection -> runLater(() -> {
			namespaceView.updateConnection(connection);
			updateButtons();
			refresh();
		}));
	}

	private SearchIndexTab(
			Composite parent, MongoServerConnection connection, String database, String collection,
			SearchIndexService indexService) {
		super(parent, SWT.NONE, connection);
		this.database = database;
		this.collection = collection;
		this.indexService = indexService;
		setLayout(GridLayoutBuilder.create().build());

		Composite detailsPanel = new Composite(this, SWT.NONE);
		detailsPanel.setLayout(GridLayoutBuilder.create().margins(8, 8, 5, 5).build());
		detailsPanel.setLayoutData(GridDataBuilder.create().grab(true, false).build());

		namespaceView = DatabaseInfoBar.create(detailsPanel, connection, database, collection, TreeNodeType.COLLECTION,
				Optional.of("Search Indexes"));
		namespaceView.setLayoutData(GridDataBuilder.create().grab(true, false).build());
		SwtUtils.applyDefaults(this);

		indexActions = new SearchIndexController(this, this::getConnection, new MongoNamespace(database, collection),
				indexService);
		toolbar = new IndexToolbar(this);

		Composite listPanel = new Composite(this, SWT.NONE);
		listPanel.setLayout(GridLayoutBuilder.create().margins(8, 8, 0, 8).spacing(0, 5).build());
		listPanel.setLayoutData(GridDataBuilder.create().grab(true, true).build());

		// Banners are created in display order above the tree; info and warning start hidden and
		// excluded from the layout.
		infoLabel = createLabel(listPanel, "", NotificationStyle.INFO);
		warningLabel = createLabel(listPanel, UNAVAILABLE_MESSAGE, NotificationStyle.WARNING);
		errorLabel = new MessageBanner(listPanel, NotificationStyle.ERROR);
		indexTree = new IndexTreePanel(listPanel);
		indexTree.setLayoutData(GridDataBuilder.create().grab(true, true).build());
		indexTree.addSelectionListener(this::updateButtons);
		// The drop and refresh shortcuts are bound to the tree only.
		ShortcutBinder.bind(indexTree.getTree(), createActions());
		new IndexTreeContextMenu(indexTree.getTree(), this);
		// Sets the toolbar from the starting state, with nothing selected and loaded still false.
		updateButtons();
	}

	@Override
	public String getDatabase() {
		return database;
	}

	@Override
	public String getCollection() {
		return collection;
	}

	/**
	 * Needs a connection; without one nothing happens and loaded stays false. A call made while a
	 * load is unfinished is dropped, not queued, so a caller that needs data newer than a running
	 * load should use refreshAfterPending.
	 */
	void refresh() {
		MongoServerConnection connection = getConnection();
		if (connection == null) {
			return;
		}
		if (pendingLoad != null && !pendingLoad.isDone()) {
			return; // a load is already in progress
		}

		// Both the result and any exception move to the UI thread through runInUi before fields or
		// widgets are touched.
		pendingLoad = indexService.listSearchIndexesAsync(connection, database, collection)
				.thenAccept(result -> SwtUtils.runInUi(this, (Runnable) () -> onIndexesLoaded(connection, result)))
				.exceptionally(e -> {
					Logger.warn(e, "Failed to list vector search indexes of {0}.{1}", database, collection);
					SwtUtils.runInUi(this, (Runnable) () -> {
						// loaded is set on failure too, so the tab no longer counts as loading.
						loaded = true;
						showError("Unable to load search indexes", new CommandFailure(e).getDescription());
						updateButtons();
					});
					// Returning null turns the failure into a normal completion of pendingLoad.
					return null;
				});
	}

	/** Records the load result and shows the indexes, the unavailability warning or the error. */
	private void onIndexesLoaded(MongoServerConnection connection, Either result) {
		loaded = true;
		IndexActions.applyAction(connection, database, collection, result);
		if (result.isRight()) {
			queryable = true;
			showIndexes((List) result.getRight());
			setLabelVisible(warningLabel, false);
		} else if (result.getLeft() instanceof NotSupportedError) {
			queryable = false;
			showIndexes(List.of());
			setLabelVisible(warningLabel, true);
		} else {
			// Any other Left is cast to CommandFailure; queryable and the previous list stay as
			// they were.
			showError("Unable to load search indexes", ((CommandFailure) result.getLeft()).getDescription());
		}
		updateButtons();
	}

	private void showIndexes(List loadedIndexes) {
		// Keeps an immutable copy for IndexNameRegistry, while the tree receives the list as
		// passed.
		indexes = List.copyOf(loadedIndexes);
		indexTree.setIndexes(loadedIndexes);
		// A successful load also clears any earlier error banner.
		errorLabel.setMessage(null);
	}

	private void showError(String title, String description) {
		// Hides the unavailability warning so that only the error banner shows.
		setLabelVisible(warningLabel, false);
		errorLabel.setMessage(title + ": " + description);
	}

	private void showErrorDialog(String title, CommandFailure error) {
		MessageDialogs.showException(getShell(), title, error.getUnwrappedError());
	}

	private MessageComposite createLabel(Composite parent, String message, NotificationStyle style) {
		MessageComposite label = new MessageComposite(parent, message, style);
		setLabelVisible(label, false);
		return label;
	}

	private void setLabelVisible(MessageComposite label, boolean visible) {
		// Skips disposed labels and unchanged visibility, which avoids a needless relayout.
		if (SwtUtils.isDisposed(label) || label.getVisible() == visible) {
			return;
		}
		label.setVisible(visible);
		// Collapse a hidden label so the tree takes its vertical space.
		((GridData) label.getLayoutData()).exclude = !visible;
		// Lays out the parent and all its descendants so the exclude change takes effect.
		label.getParent().layout(true, true);
	}

	private void updateButtons() {
		Optional<VectorSearchIndexEntry> selected = indexTree.getSelectedIndex();
		toolbar.setSelectionState(selected.isPresent(), isReadOnly(), canRunSelectedAction());

		Optional<String> createHint = validateCreate();
		// An empty hint means enabled; otherwise the reason is passed as the hint text.
		toolbar.setAddState(createHint.isEmpty(), createHint.orElse(""));

		Optional<String> editHint = getEditHint();
		toolbar.setEditState(editHint.isEmpty(), editHint.orElse(""));
	}

	/**
	 * Whether a new search index can be added to this collection.
	 */
	boolean isCreatable() {
		return validateCreate().isEmpty();
	}

	/** The reason a new index cannot be added, or empty if one can. */
	private Optional<String> validateCreate() {
		// Packs every blocking condition into one DeploymentState; describeUnavailability turns it
		// into the message, if there is one.
		return SearchIndexMessages.describeUnavailability(DeploymentState.newBuilder()
				.readOnly(isReadOnly())
				.searchEnabled(queryable)
				.connected(getConnection() != null)
				.loadPending(!loaded)
				.indexBeingCreated(creating)
				.build());
	}

	public void createIndex() {
		if (!isCreatable()) {
			return;
		}
		// Handlers are installed before the dialog opens so the controller's callbacks reach this
		// tab.
		indexActions.setBeforeCreateHandler((Consumer<IndexSpec>) this::showCreatingIndex);
		indexActions.setCreatedHandler((Consumer<Either<CommandFailure, List<VectorSearchIndexEntry>>>) result -> SwtUtils.runInUi(this, (Runnable) () -> {
			// The info banner is hidden and creating is cleared whether the create succeeded or
			// failed.
			setLabelVisible(infoLabel, false);
			creating = false;
			updateButtons();
			if (result.isLeft()) {
				showErrorDialog("Unable to create search index", result.getLeft());
			} else {
				// Another load may still be running; refreshAfterPending waits for it, whereas
				// refresh would drop this request.
				refreshAfterPending();
			}
		}));
		indexActions.openCreateDialog(new IndexNameRegistry(indexes));
	}

	/**
	 * Refreshes the index list, but after any load in progress.
	 */
	private void refreshAfterPending() {
		CompletableFuture pending = pendingLoad;
		// With no load, or a finished one, this reloads at once; otherwise it chains a reload, on
		// the UI thread, to the running load's completion, whether that load succeeds or fails.
		if (pending == null || pending.isDone()) {
			refresh();
		} else {
			pending.whenComplete((result, error) -> SwtUtils.runInUi(this, (Runnable) this::refresh));
		}
	}

	private void showCreatingIndex(IndexSpec index) {
		if (!SwtUtils.isDisposed(infoLabel)) {
			// Doubling & keeps a name such as a&b shown literally instead of being read as a
			// mnemonic marker.
			infoLabel.setText("Creating index '" + index.getName().replace("&", "&&") + "'...");
			setLabelVisible(infoLabel, true);
			// creating is raised only once the dialog hands over a spec, not when the dialog
			// opens.
			creating = true;
			updateButtons();
		}
	}

	/**
	 * Read-only tabs ignore the call. A failed drop opens an error dialog; a successful one
	 * reloads through refresh, which does nothing if a load is already running.
	 */
	public void dropIndex(VectorSearchIndexEntry index) {
		if (isReadOnly()) {
			return;
		}
		indexActions.setDroppedHandler((Consumer<Either<CommandFailure, List<VectorSearchIndexEntry>>>) result -> SwtUtils.runInUi(this, (Runnable) () -> {
			if (result.isLeft()) {
				showErrorDialog("Unable to drop search index", result.getLeft());
			} else {
				refresh();
			}
		}));
		indexActions.dropIndex(index, new MongoNamespace(database, collection));
	}

	private void showIndexDetails(VectorSearchIndexEntry index) {
		new SearchIndexDetailsDialog(getShell(), index).open();
	}

	void openSelectedIndex() {
		indexTree.getSelectedIndex().ifPresent(this::showIndexDetails);
	}

	/** Runs the Open action of the selection, if it has one. */
	void runSelectedAction() {
		// Only an index whose embedding is ready opens the test vector search; any other selection
		// does nothing.
		indexTree.getSelectedIndex().filter(VectorSearchIndexEntry::isEmbeddingReady).ifPresent(indexActions::openTestVectorSearch);
	}

	boolean canRunSelectedAction() {
		return indexTree.getSelectedIndex().filter(VectorSearchIndexEntry::isEmbeddingReady).isPresent();
	}

	void updateSelectedIndex() {
		// Non-editable selections are filtered out by the same check that getEditHint uses.
		indexTree.getSelectedIndex().filter(this::isEditable).ifPresent(index -> {
			indexActions.setUpdatedHandler((Consumer<Either<CommandFailure, List<VectorSearchIndexEntry>>>) result -> SwtUtils.runInUi(this, (Runnable) () -> {
				if (result.isLeft()) {
					showErrorDialog("Unable to update search index", result.getLeft());
				} else {
					refresh();
				}
			}));
			indexActions.openIndexEditor(index);
		});
	}

	boolean canUpdateSelectedIndex() {
		return indexTree.getSelectedIndex().filter(this::isEditable).isPresent();
	}

	/**
	 * The reason the selected index cannot be edited, or {@code Optional.empty()} when it can.
	 * Without a selection, a prompt to select an index.
	 */
	Optional<String> getEditHint() {
		return indexTree.getSelectedIndex()
				.map(index -> SearchIndexMessages.describeEditUnavailability(index, isReadOnly()))
				.orElse(Optional.of(SELECT_INDEX_MESSAGE));
	}

	private boolean isEditable(VectorSearchIndexEntry index) {
		return SearchIndexMessages.describeEditUnavailability(index, isReadOnly()).isEmpty();
	}

	void dropSelectedIndex() {
		indexTree.getSelectedIndex().ifPresent(this::dropIndex);
	}

	/**
	 * @return whether a single index is selected
	 */
	boolean hasSelection() {
		return indexTree.getSelectedIndex().isPresent();
	}

	boolean isReadOnlyView() {
		return isReadOnly();
	}

	private ShortcutTable createActions() {
		ShortcutTable actions = new ShortcutTable();
		// Drop is enabled only when the tab is writable and a single index is selected; refresh
		// has no enablement condition.
		actions.add(MenuAction.INDEX_DROP)
				.enabledWhen(() -> !isReadOnly() && hasSelection())
				.onRun(this::dropSelectedIndex);
		actions.add(MenuAction.INDEX_REFRESH).onRun(this::refresh);
		return actions;
	}

	/**
	 * Saves database and collection under the keys the restoring constructor reads back, along
	 * with the base state and the info bar.
	 */
	public final SearchIndexTabDescriptor saveState() {
		SearchIndexTabDescriptor initialState = new SearchIndexTabDescriptor();
		saveBaseState(initialState);
		initialState.put("database", database);
		initialState.put("collection", collection);
		initialState.add(namespaceView);
		return initialState;
	}

	@Override
	public CompositeBase getState() {
		return saveState();
	}

}
