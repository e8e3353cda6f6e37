package app.eldanex.gui;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.math3.util.Pair;
import org.bson.BsonValue;
import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.pmw.tinylog.Logger;

import app.utils.Feature;
import app.utils.connman.MongoServerConnection;
import app.utils.docsview.DocsQueryType;
import app.utils.docsview.DocsView;
import app.utils.docsview.LiveCollectionView;
import app.utils.docsview.NotificationMode;
import app.utils.docsview.ReadOnlyMode;
import t3.eldanex.gui.documents.DocumentViewListener;
import t3.eldanex.gui.saved.BookmarkStore;
import t3.eldanex.gui.saved.QueryContext;
import t3.utils.connlist.DatabaseNode;
import t3.utils.connlist.TreeEntry;
import t3.utils.connlist.RevealTarget;
import t3.utils.editing.UnsavedEditor;
import t3.utils.gui.FocusTarget;
import t3.utils.gui.connection.MessageDialogs;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.json.ChildWindow;
import t3.utils.query.QueryDefinition;
import t3.utils.query.find.FindQuery;
import t3.utils.settings.view.AiViewType;
import t3.utils.state.CompositeBase;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.ToolBarFinder;
import t3.utils.swt.tabs.TabItem;

/**
 * The documents tab of a collection (and, through {@link RefreshableTab}, of a view): the bar with
 * the connection, database and collection and the tab's tools, the query bar (query, projection,
 * sort, skip and limit) with the tab's buttons, and the results with paging in tree, table or JSON
 * view. The tab knows the saved query it shows, follows renames of its collection, and saves and
 * restores its state (target, query, view, paging and layout) with the session.
 */
public abstract class ActivatableTool extends LiveCollectionView implements DocumentViewListener {

	/** The parts of a connection the tab takes over once the connection is there. */
	protected interface ConnectionState {
		void apply(MongoServerConnection connection);
	}

	protected final AppWindow appWindow;
	/** The bar above the query bar: the connection/database/collection bar and the tab's tools. */
	protected Composite headerComposite;
	protected DatabaseInfoBar collectionPanel;
	/** The tab's buttons below the query bar (run, save, read-only lock). */
	protected ToolBar toolbar;
	protected ToolItem readOnlyButton;
	protected ToolItem viewModeItem;
	/** The menu of the Save Query button's arrow (saving the query elsewhere than the saved queries). */
	Menu saveMenu;
	/** The index hint of the query: none, a collection scan, an index by name or by its keys. */
	protected IndexHintComposite2 indexHint;
	/** The query is run the next time the tab is shown. */
	protected boolean needsLoad;
	/** Whether setting the tab's target runs its query. */
	protected boolean autoQuery = true;
	/** Entries of a restored state this tab does not read itself; written back when it is saved. */
	protected Map<String, Object> extraState;
	/** The part of the tab that gets the focus when the tab is activated. */
	public FocusTarget focusTarget = FocusTarget.TOP_LEVEL_TAB;
	/**
	 * The same method that applies a connection directly, so both ways update the bar, the tooltip
	 * and the controls.
	 */
	protected final ConnectionState connectionState = this::applyConnection;

	private Composite topPanel;
	private final QueryHolder queryHolder = new QueryHolder();
	private int splitSize;
	private int maxLimit;
	private Document collation;

	/** The names of the state entries this class and its subclasses read. */
	private static final Set<String> KNOWN_KEYS = Set.of("connectionId", "query.database", "query.collection",
			"query.filter", "query.projection", "query.sort", "query.skip", "query.limit", "query.savedId",
			"query.modified", "view.type", "view.info", "page.size", "layout.split", "focus.target",
			"readOnlyLock", "aiHelperExpanded", "viewInfo");

	protected ActivatableTool(Composite parent, AppWindow appWindow, MongoServerConnection connection, TabItem tab,
			String database, String collection) {
		super(parent, appWindow == null ? null : appWindow.getMongoApp(), connection, database, collection,
				Feature.COLLECTION_TAB, DocsQueryType.DEFAULT);
		this.appWindow = appWindow;
		setTabName(collection);
		// Without a connection the tab is being restored. The rest is still built, so the state
		// can be applied before the connection returns.
		if (connection == null) {
			// A restored tab takes no input until its connection is open again.
			prepareRestore();
		}

		topPanel = new Composite(this, SWT.NONE);
		topPanel.setLayout(GridLayoutBuilder.create().columns(2).equalWidth(false).margins(0, 0).build());
		topPanel.setLayoutData(GridDataBuilder.create().fill(true, false).build());
		// The panel is added after the query bar the superclass built, so it is moved above it.
		topPanel.moveAbove(queryBar);
		createContents(topPanel, Optional.empty());
		headerComposite = new Composite(topPanel, SWT.NONE);
		createToolbar();

		Composite buttonPanel = new Composite(this, SWT.NONE);
		buttonPanel.setLayout(GridLayoutBuilder.create().columns(1).margins(0, 0).build());
		buttonPanel.setLayoutData(GridDataBuilder.create().fill(true, false).build());
		// The button panel is moved directly below the query bar.
		buttonPanel.moveBelow(queryBar);
		// The collection tab shows no query code, so nothing follows a new list of index names.
		indexHint = IndexHintComposite2.create(buttonPanel, SWT.NONE, this::listIndexNames, () -> {
		});
		indexHint.setLayoutData(GridDataBuilder.create().fill(true, false).build());
		createButtons(buttonPanel);

		trackQueryEdits(queryEditor, projectionEditor, sortEditor, skipEditor, limitEditor);
		if (tab != null && !tab.isDisposed()) {
			tab.setControl(this);
		}
		refreshTitle();
		layout(true, true);
	}

	// ---- building the tab ----

	/** Creates the connection, database and collection bar at the top of the tab. */
	protected void createContents(Composite parent, Optional optVal) {
		collectionPanel = DatabaseInfoBar.create(parent, getConnection(), getDatabaseName(), getCollectionName(),
				TreeNodeType.COLLECTION, optVal);
	}

	/** Creates the tab's tools beside the collection bar. */
	protected void createToolbar() {
		headerComposite.setLayout(GridLayoutBuilder.create().columns(1).margins(0, 0).build());
		headerComposite.setLayoutData(GridDataBuilder.create().align(SWT.END, SWT.CENTER).grab(false, false).build());
		ToolBar bar = (ToolBar) ToolBarFinder.DEFAULT.create(headerComposite);
		viewModeItem = addViewModeItem(bar);
	}

	/**
	 * Creates the tab's buttons: run the query, save it (its arrow offers to save the query as a
	 * view on a remote server, with the tools integration), the read-only lock and Find.
	 */
	protected void createButtons(Composite parent) {
		toolbar = new ToolBar(parent, SWT.FLAT | SWT.RIGHT);
		toolbar.setLayoutData(GridDataBuilder.create().fill(true, false).build());
		ToolItem run = new ToolItem(toolbar, SWT.PUSH);
		run.setImage(IconRegistry.getImage(IconKey.Run));
		run.setText("Run");
		run.setToolTipText("Run the query");
		run.addSelectionListener(new RefreshAction(this));
		saveMenu = new Menu(toolbar.getShell(), SWT.POP_UP);
		// The menu belongs to the shell, not the toolbar, so it is disposed with the toolbar.
		// Otherwise it would live on after the tab is gone.
		toolbar.addDisposeListener(e -> saveMenu.dispose());
		new ViewSaveMenuContributor(this, () -> null).contribute(saveMenu);
		// The item's style cannot change once it is made, so the save menu is filled first. The
		// arrow appears only when a contributor added at least one item.
		ToolItem save = new ToolItem(toolbar, saveMenu.getItemCount() > 0 ? SWT.DROP_DOWN : SWT.PUSH);
		save.setText("Save Query");
		save.setToolTipText("Save the query with the saved queries");
		save.addListener(SWT.Selection, e -> {
			// ARROW means the arrow part of the item was clicked; a click on the body saves at
			// once.
			if (e.detail == SWT.ARROW) {
				// The menu opens right under the item, in display coordinates.
				saveMenu.setLocation(toolbar.toDisplay(save.getBounds().x, save.getBounds().y + save.getBounds().height));
				saveMenu.setVisible(true);
			} else {
				save();
			}
		});
		readOnlyButton = createReadOnlyItem(toolbar);
		createFindItem(toolbar);
	}


	public ToolBar getButtonBar() {
		return toolbar;
	}

	/**
	 * Adds the item that switches the results between the tree, table and JSON views: a click
	 * shows the next view, the arrow lists them.
	 */
	protected ToolItem addViewModeItem(ToolBar bar) {
		ToolItem item = new ToolItem(bar, SWT.DROP_DOWN);
		item.setImage(IconRegistry.getImage(IconKey.DocumentView));
		item.setToolTipText("Switch between tree, table and JSON view");
		Menu menu = new Menu(bar.getShell(), SWT.POP_UP);
		// The menu belongs to the shell, so it is disposed together with the bar.
		bar.addDisposeListener(e -> menu.dispose());
		addViewChoice(menu, "Tree View", AiViewType.TREE_VIEW);
		addViewChoice(menu, "Table View", AiViewType.TABLE_VIEW);
		addViewChoice(menu, "JSON View", AiViewType.JSON_VIEW);
		item.addListener(SWT.Selection, e -> {
			if (e.detail == SWT.ARROW) {
				var at = bar.toDisplay(item.getBounds().x, item.getBounds().y + item.getBounds().height);
				menu.setLocation(at);
				menu.setVisible(true);
			} else {
				// The views cycle tree, table, JSON, tree. From JSON the index is 2 and (2 + 1) %
				// 3 = 0, which gives tree. A type outside the list has index -1 and also leads to
				// tree.
				AiViewType[] order = { AiViewType.TREE_VIEW, AiViewType.TABLE_VIEW, AiViewType.JSON_VIEW };
				int current = List.of(order).indexOf(currentViewType());
				showViewType(order[(current + 1) % order.length]);
			}
		});
		return item;
	}

	private void addViewChoice(Menu menu, String text, AiViewType type) {
		MenuItem choice = new MenuItem(menu, SWT.PUSH);
		choice.setText(text);
		choice.addListener(SWT.Selection, e -> showViewType(type));
	}

	/** Shows the results in the view of the type (tree, table or JSON). */
	public void showViewType(AiViewType type) {
		if (type == null) {
			return;
		}
		// Any type other than table or JSON shows the tree, yet the type is still passed on to
		// selectViewType as it was given.
		switch (type) {
		case TABLE_VIEW -> switchToTableView(false);
		case JSON_VIEW -> switchToJsonView(false);
		default -> switchToTreeView(false);
		}
		selectViewType(type);
	}

	/** Marks the query as edited when the user changes a field of the query bar. */
	private void trackQueryEdits(Control... fields) {
		for (Control field : fields) {
			field.addListener(SWT.Modify, e -> {
				// Only edits made while the field has the focus count. Text set from code, such as
				// a restored or saved query, leaves the query unmodified.
				if (field.isFocusControl()) {
					queryHolder.setModified(true);
				}
			});
		}
	}

	/** Brings the controls in line with the tab's connection and target (after it was built). */
	protected void createControls() {
		updateControls();
	}

	/** Registers the new tab with the session's state and binds it to its tab item. */
	public void finishInit() {
		onCreated();
		TabItem item = getTabItem();
		bindTabItem(item);
		updateTabTooltip();
		updateControls();
	}

	public void initialize() {
		finishInit();
	}

	// ---- target and connection ----

	@Override
	public String getDatabaseName() {
		return database;
	}

	@Override
	public String getCollectionName() {
		return collection;
	}

	public void setDatabaseName(String databaseName) {
		setTarget(databaseName, collection);
	}

	public void setCollectionName(String collectionName) {
		setTarget(database, collectionName);
	}

	/** The tab works on another database and collection (or the same ones renamed). */
	public void setTarget(String databaseName, String collectionName) {
		// The change is worked out before the fields are overwritten. StringUtils.equals treats
		// two nulls as equal, so setting the same names again runs no query.
		boolean changed = !StringUtils.equals(database, databaseName) || !StringUtils.equals(collection, collectionName);
		this.database = databaseName;
		this.collection = collectionName;
		setTabName(collectionName);
		if (collectionPanel != null && !collectionPanel.isDisposed()) {
			collectionPanel.setDatabase(databaseName);
			collectionPanel.setCollection(collectionName);
		}
		updateTabTooltip();
		refreshTitle();
		// The query runs only for a real change, with automatic queries on and a connection there.
		if (changed && autoQuery && isConnected()) {
			runQuery();
		}
	}

	public void updateTarget(String databaseName, String collectionName) {
		setTarget(databaseName, collectionName);
	}

	/** Switches the tab to another collection; an alias of a collection is taken for its name. */
	public void setSource(String databaseName, String collectionName) {
		setTarget(databaseName, resolveAlias(collectionName));
	}

	/** The collection an alias stands for; the alias itself when it stands for none. */
	protected String resolveAlias(String alias) {
		return alias;
	}

	/** Shows the name in the tab. */
	public void setName(String name) {
		setTabName(name);
		TabItem item = getTabItem();
		if (!SwtUtils.isNullOrDisposed(item)) {
			item.setText(name);
		}
	}

	/** Updates the tooltip of the tab to its connection, database and collection. */
	protected void updateTabTooltip() {
	}

	public AppWindow getAppWindow() {
		return appWindow;
	}

	public UUID getConnectionId() {
		return getConnectionUuid();
	}

	public UUID getConnectionKey() {
		return getConnectionUuid();
	}

	/** Takes over the connection: the bar, the tooltip, the lock and the controls follow it. */
	protected void applyConnection(MongoServerConnection connection) {
		setConnection(connection);
		if (collectionPanel != null && !collectionPanel.isDisposed()) {
			collectionPanel.updateConnection(connection);
		}
		updateTabTooltip();
		refreshTitle();
		updateControls();
	}

	/** Shows the collection of the connection and, when asked, runs the query. */
	protected void openCollection(MongoServerConnection connection, String databaseName, String collectionName,
			boolean runQuery) {
		// Setting the target would run the query on its own, so automatic queries stay off while
		// the connection and target change. The finally block puts the flag back even when one of
		// the calls throws.
		boolean auto = autoQuery;
		autoQuery = false;
		try {
			applyConnection(connection);
			setTarget(databaseName, collectionName);
		} finally {
			autoQuery = auto;
		}
		// The query runs at most once here, and only when asked. Clearing needsLoad keeps onShown
		// from running it a second time.
		if (runQuery) {
			needsLoad = false;
			load();
		}
	}

	/** Runs the task once the tab is ready for it (after the events being handled now). */
	protected void runWhenReady(Runnable task) {
		// The task runs after the events now being handled. It is skipped if the tab was disposed
		// in the meantime.
		getDisplay().asyncExec(() -> {
			if (!isDisposed()) {
				task.run();
			}
		});
	}

	/** The tab is shown: a query left for this moment runs now. */
	@Override
	public void onShown() {
		super.onShown();
		// A query that was put off runs only once a connection is there, and it runs once.
		if (needsLoad && isConnected()) {
			needsLoad = false;
			load();
		}
	}

	/** Whether the tab works: its connection is there and it takes input. */
	public boolean isActive() {
		return !isDisposed() && getConnection() != null && isEnabled();
	}

	/** Gives the focus to the part of the tab it had: the query or the results. */
	public void activate() {
		if (isDisposed()) {
			return;
		}
		// The results get the focus only when they were the focus target and their pane still
		// exists. Otherwise the query field gets it.
		if (focusTarget == FocusTarget.RESULTS_TAB && viewPane != null && !viewPane.isDisposed()) {
			viewPane.focusActiveView();
		} else if (!queryEditor.isDisposed()) {
			queryEditor.setFocus();
		}
	}

	/** Gives the focus back to the part of the tab it had before it was reset. */
	protected void restoreSelection() {
		activate();
	}

	// ---- the query ----

	public QueryHolder getQueryHolder() {
		return queryHolder;
	}

	public QueryHolder getQueryState() {
		return queryHolder;
	}

	/** The query bar holds edits that are not saved. */
	public boolean hasQuery() {
		return queryHolder.isModified();
	}

	public boolean isDirty() {
		return queryHolder.isModified();
	}

	public String getQuery() {
		return queryEditor.getText();
	}

	public void setQuery(String filter) {
		setFilter(filter);
	}

	public void setFilter(String filter) {
		// A blank filter becomes "{}".
		queryEditor.setText(StringUtils.isBlank(filter) ? "{}" : filter);
	}

	public void setFilter(Document filter) {
		setFilter(filter == null ? null : filter.toJson());
	}

	/** Shows the text of the query the tab was opened for (a report's query) with the query field. */
	public void setQueryText(String text) {
		queryEditor.setToolTipText(text);
	}

	public String getProjection() {
		return projectionEditor.getText();
	}

	public void setProjection(String projection) {
		projectionEditor.setText(projection == null ? "" : projection);
	}

	public String getSort() {
		return sortEditor.getText();
	}

	public void setSort(String sort) {
		sortEditor.setText(sort == null ? "" : sort);
	}

	public int getSkip() {
		return skipEditor.getSelection();
	}

	public void setSkip(int skip) {
		// Negative values are set as 0.
		skipEditor.setSelection(Math.max(skip, 0));
	}

	public int getLimit() {
		return limitEditor.getSelection();
	}

	public void setLimit(int limit) {
		limitEditor.setSelection(Math.max(limit, 0));
	}

	/** The options of the query besides filter, projection, sort and skip, as JSON. */
	public String getQueryOptions() {
		Document options = new Document();
		// A limit of 0 adds no limit option. For example, limit 50 without a collation gives
		// {"limit": 50}.
		if (getLimit() > 0) {
			options.put("limit", getLimit());
		}
		if (collation != null) {
			options.put("collation", collation);
		}
		return options.toJson();
	}

	public void setCollation(Document collation) {
		this.collation = collation;
	}

	/** The most documents the query returns: the limit of the query bar. */
	public void setMaxLimit(int maxLimit) {
		this.maxLimit = maxLimit;
		// A maximum of 0 or less is stored but leaves the limit field as it is.
		if (maxLimit > 0) {
			setLimit(maxLimit);
		}
	}

	@Override
	public int getMaxLimit() {
		return maxLimit;
	}

	/** Shows the results as plain JSON. */
	public void setShowRaw(boolean raw) {
		// False keeps the current view.
		if (raw) {
			showViewType(AiViewType.JSON_VIEW);
		}
	}

	/** Whether the projection leaves out the documents' _id (then edits cannot find them). */
	public boolean isPrimary() {
		String projection = getProjection();
		if (StringUtils.isBlank(projection)) {
			return false;
		}
		try {
			Object id = Document.parse(projection).get("_id");
			// The _id is left out for false or a number that converts to 0, for example {"_id":
			// 0}. A projection that does not parse counts as keeping it.
			return Boolean.FALSE.equals(id) || id instanceof Number n && n.intValue() == 0;
		} catch (RuntimeException e) {
			return false;
		}
	}

	/** The names of the collection's indexes, for the index hint. */
	private List<String> listIndexNames() {
		// Without a connection or a full target there are no index names.
		if (getConnection() == null || database == null || collection == null) {
			return List.of();
		}
		try {
			return getConnection().listIndexes(database, collection).stream().map(TreeEntry::getName).toList();
		} catch (RuntimeException e) {
			Logger.warn(e, "Cannot list the indexes of {}.{}", database, collection);
			return List.of();
		}
	}

	/** The query of the query bar with the index hint; null (with the error shown) when a part does not parse. */
	@Override
	public FindQuery buildQuery() {
		FindQuery query = super.buildQuery();
		// The superclass gives null when a part of the query bar does not parse. An unreadable
		// hint also gives null, so no query runs at all.
		if (query != null && indexHint != null) {
			if (indexHint.getErrorMessage() != null) {
				showErrorDialog("Index Hint", "The index hint could not be read: " + indexHint.getErrorMessage(), null);
				return null;
			}
			indexHint.getHintValue().ifPresent(hint -> query.hint((BsonValue) hint));
		}
		return query;
	}

	/** Runs the query of the query bar now. */
	public void load() {
		runQuery();
	}

	/** Runs the query again. */
	public void reload() {
		refresh();
	}

	/**
	 * Runs the query with the page size and shows its page at the offset; the query runs once the
	 * tab's connection is there.
	 */
	public void loadPage(int pageSize, int offset, boolean keepSelection) {
		if (pageSize > 0) {
			setPageSize(pageSize);
		}
		// Without a connection the query waits with needsLoad set, and onShown runs it later. The
		// page size is taken over in either case.
		needsLoad = false;
		if (getConnection() == null) {
			needsLoad = true;
			return;
		}
		runQuery();
		// An offset of 0 or less keeps the current page offset, and the offset is set only after
		// the query was started.
		if (offset > 0) {
			this.pageOffset = offset;
		}
	}

	public void executeQuery(int pageSize, int offset, boolean keepSelection) {
		loadPage(pageSize, offset, keepSelection);
	}

	public void runQuery(int pageSize, int offset) {
		loadPage(pageSize, offset, false);
	}

	/** Runs the query if the tab may: its connection is there. */
	protected void refreshIfAllowed() {
		if (isConnected()) {
			refresh();
		}
	}

	/** The shown results, or null before the tab showed any. */
	public DocsView getView() {
		return resultShown ? viewPane : null;
	}

	/** Forgets the shown results. */
	public void resetResults() {
		clearResults();
		this.resultSet = null;
		this.resultShown = false;
		this.pageOffset = 0;
		updateToolItems(false);
	}

	/** Empties the query bar and the results, as for a new tab. */
	public void resetView() {
		setQuery("{}", "", "", 0, 0);
		queryHolder.reset();
		resetResults();
	}

	// ---- saved queries ----

	/** Shows a saved query (or the text of another saved item as the query) and runs it. */
	public void setItem(QueryContext item, boolean replace) {
		if (item == null) {
			return;
		}
		// A saved query fills all five fields and becomes the held query. Any other item replaces
		// only the filter, and only when asked to or when the filter is blank.
		if (item instanceof QueryDefinition query) {
			setQuery(query.getFilter(), query.getProjection(), query.getSort(), query.getSkip(), query.getLimit());
			queryHolder.loaded(query);
		} else if (replace || StringUtils.isBlank(getQuery())) {
			setFilter(item.getText());
		}
		if (isConnected()) {
			runQuery();
		}
	}

	/** The name to save the query under: its own once saved, else one after the collection. */
	protected String suggestName(QueryDefinition query) {
		if (queryHolder.isSavedQuery() && StringUtils.isNotBlank(query.getName())) {
			return query.getName();
		}
		// For a collection named orders this gives "orders query"; with no collection it is just
		// "query".
		return (collection == null ? "" : collection + " ") + "query";
	}

	/** Saves the query of the query bar under the name with the saved queries. */
	protected void persistQuery(QueryDefinition query, String name) {
		query.setName(name);
		// Blank parts are saved as "{}".
		query.setText(StringUtils.defaultIfBlank(getQuery(), "{}"));
		query.setProjection(StringUtils.defaultIfBlank(getProjection(), "{}"));
		query.setSort(StringUtils.defaultIfBlank(getSort(), "{}"));
		query.setSkip(getSkip());
		query.setLimit(getLimit());
		// The query is held only when the save succeeded, so a failed save keeps the earlier saved
		// state and the modified flag.
		if (BookmarkStore.save(query, true)) {
			queryHolder.loaded(query);
		}
	}

	/** Saves the query with the saved queries. */
	public void save() {
		QueryDefinition query = queryHolder.getQuery();
		persistQuery(query, suggestName(query));
	}

	// ---- closing ----

	/**
	 * The first JSON editor of the tab whose text is not saved, and how many such editors there
	 * are; the editor is null when there is none.
	 */
	protected Pair<UnsavedEditor, Integer> findUnsavedEditors() {
		UnsavedEditor first = null;
		int count = 0;
		for (ChildWindow window : tableViewers.values()) {
			if (window instanceof UnsavedEditor editor && editor.hasUnsavedChanges()) {
				if (first == null) {
					first = editor;
				}
				count++;
			}
		}
		return new Pair<>(first, count);
	}

	/** Asks about unsaved work; whether the tab may close. */
	protected boolean canCloseNow() {
		var options = new app.utils.SavePromptOptions();
		options.proceed = true;
		// A SaveAware tab asks the user itself. Any other tab with an unsaved editor may not
		// close, and no question is asked.
		if (this instanceof app.utils.SaveAware saveAware) {
			saveAware.promptUnsaved(options);
		} else if (findUnsavedEditors().getFirst() != null) {
			options.proceed = false;
		}
		// Closing needs both a go-ahead and no cancel.
		return options.proceed && !options.cancelled;
	}

	// ---- read-only ----

	/** The read-only state the connection gives a new tab. */
	protected boolean getDefaultReadOnly() {
		// Without a connection a new tab is editable.
		return getConnection() != null && getConnection().getSettings().isReadOnly();
	}

	/** Sets the tab read-only or editable as its connection has it by default. */
	protected void applyReadOnlyLock() {
		onReadOnlyChanged(ReadOnlyMode.of(getDefaultReadOnly()), NotificationMode.SILENT);
	}

	/** Locks the tab read-only (a task would change documents the tab cannot identify). */
	public void lockReadOnly() {
		// The override is set before the mode is applied.
		setReadOnlyOverride(true);
		applyReadOnlyMode(ReadOnlyMode.READ_ONLY);
	}

	/** Tells the user that the read-only tab does not allow what was asked. */
	public void setReadOnlyReason(String reason) {
		MessageDialogs.showWarning(getShell(), "Read-Only Lock",
				"This collection is set to read-only, " + reason + " is not allowed.");
	}

	/** Whether the results may be edited in place. */
	protected boolean isEditable() {
		return !isReadOnly();
	}

	// ---- controls ----

	/** Enables the controls as the connection allows and sets the editability of the results. */
	protected void updateControls() {
		boolean connected = getConnection() != null;
		// The query bar and the buttons take input only while a connection is there.
		for (Control control : new Control[] { queryBar, toolbar }) {
			if (control != null && !control.isDisposed()) {
				control.setEnabled(connected);
			}
		}
		if (viewPane != null && !viewPane.isDisposed()) {
			viewPane.setEditable(isEditable());
		}
	}

	protected void refreshToolbar() {
		updateToolbarState();
		updateToolItems(resultShown);
	}

	protected void refreshStatus() {
		if (infoLabel != null && !infoLabel.isDisposed()) {
			infoLabel.setText(getConnection() == null ? "Waiting for the connection" : "");
		}
	}

	/** Records the sizes of the split the tab is shown in and lays the tab out again. */
	public void onSplitChanged(int left, int right, boolean weights) {
		// Weights become the left share in percent, for example 300 and 100 give 75. With weights
		// both 0 the size stays as it was; otherwise left is kept as it is.
		if (weights && left + right > 0) {
			splitSize = left * 100 / (left + right);
		} else if (!weights) {
			splitSize = left;
		}
		layout(true, true);
	}

	protected int getSplitSize() {
		return splitSize;
	}

	protected void setSplitSize(int splitSize) {
		this.splitSize = splitSize;
	}

	// ---- menus and document actions ----

	/** Brings the main window's menus in line with the tab before a document opens. */
	public void openInEditor() {
		prepareEdit();
		WindowOpener.applyEditSettings(getEditTarget(), getShell());
	}

	/** Makes this tab the selected one of its tab area. */
	protected void prepareEdit() {
		TabItem item = getTabItem();
		if (getManager() != null && !SwtUtils.isNullOrDisposed(item)) {
			getManager().activateItem(item);
		}
	}

	protected AppWindow getEditTarget() {
		return appWindow;
	}

	/** Shows the selected document. */
	public void openDocumentView() {
		viewDocument();
	}

	// ---- the AI helper ----

	/** The tab's own AI helper, beside the results; null until it is first shown. */
	private t3.eldanex.gui.chatGPT.context.AiHelpComposite aiHelper;

	public boolean isAiHelperShown() {
		return aiHelper != null && !aiHelper.isDisposed() && aiHelper.isVisible();
	}

	/** Shows the tab's own AI helper (made the first time, on the tab's collection) or hides it. */
	public void toggleAiHelper() {
		boolean show = !isAiHelperShown();
		// The helper is made once and then reused until it is disposed.
		if (show && (aiHelper == null || aiHelper.isDisposed())) {
			aiHelper = t3.eldanex.gui.chatGPT.context.AiHelpComposite.getOrCreate(getSidePane(), this::applyGeneratedQuery,
					() -> setAiHelperVisible(false), this);
			if (getConnection() != null) {
				aiHelper.selectCollection(getConnection(), database, collection);
			}
		}
		if (aiHelper != null) {
			setAiHelperVisible(show);
		}
	}

	private void setAiHelperVisible(boolean visible) {
		((org.eclipse.swt.layout.GridData) aiHelper.getLayoutData()).exclude = !visible;
		aiHelper.setVisible(visible);
		layoutSidePane();
	}

	/** Puts the find query the AI helper generated into the query bar. */
	private void applyGeneratedQuery(String code) {
		FindQuery query;
		try {
			// A script that does not parse counts the same as one with no find query.
			query = t3.utils.query.FindQueryParser.parse(code);
		} catch (t3.utils.conversion.ConversionException e) {
			query = null;
		}
		if (query == null) {
			MessageDialogs.showErrorDialog(getShell(), "Query Error", "Script does not contain a valid find query");
			return;
		}
		setFilter(query.getFilter());
		// A missing projection or sort empties its field.
		setProjection(query.hasProjection() ? query.getProjection().toJson() : "");
		setSort(query.hasSort() ? query.getSort().toJson() : "");
		setSkip(query.getSkip());
		setLimit(query.getLimit());
	}

	public void showAiHelper() {
		if (!isAiHelperShown()) {
			toggleAiHelper();
		}
	}

	// ---- renames ----

	@Override
	public void onCollectionRenamed(MongoServerConnection connection, DatabaseNode database, RevealTarget target,
			String newName) {
	}

	@Override
	public void onCollectionChanged(MongoServerConnection connection, String databaseName, String collectionName) {
	}

	// ---- saved state ----

	private static String text(CompositeBase state, String key) {
		Object value = state.get(key);
		return value == null ? null : value.toString();
	}

	/**
	 * Numbers are truncated, so 2.9 gives 2. Text is parsed, and a value that is missing or not a
	 * number gives the fallback.
	 */
	private static int number(CompositeBase state, String key, int fallback) {
		Object value = state.get(key);
		if (value instanceof Number n) {
			return n.intValue();
		}
		try {
			return value == null ? fallback : Integer.parseInt(value.toString());
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	/** The connection, database and collection. */
	protected void saveBase(CompositeBase state) {
		// The connection id is written only when the tab has one.
		if (getConnectionUuid() != null) {
			state.put("connectionId", getConnectionUuid().toString());
		}
		state.put("query.database", database);
		state.put("query.collection", collection);
	}

	protected void saveTarget(CompositeBase state) {
		saveBase(state);
	}

	protected void restoreTarget(CompositeBase state) {
		String db = text(state, "query.database");
		String coll = text(state, "query.collection");
		// Only a state naming a database or a collection changes the target, and a missing name
		// keeps the current one. Restoring does not run the query.
		if (db != null || coll != null) {
			boolean auto = autoQuery;
			autoQuery = false;
			try {
				setTarget(db != null ? db : database, coll != null ? coll : collection);
			} finally {
				autoQuery = auto;
			}
		}
	}

	/** The query bar (but the sort) and the saved query it shows. */
	protected void saveQuery(CompositeBase state) {
		saveFilter(state);
		saveProjection(state);
		saveLimits(state);
		// The id is written only for a saved query.
		if (queryHolder.isSavedQuery()) {
			state.put("query.savedId", queryHolder.getQuery().getId().toString());
		}
		state.put("query.modified", queryHolder.isModified());
	}

	protected void restoreQuery(CompositeBase state) {
		restoreFilter(state);
		// A missing key keeps the current text, while a stored null empties the field.
		if (state.containsKey("query.projection")) {
			setProjection(text(state, "query.projection"));
		}
		restoreLimits(state);
		String savedId = text(state, "query.savedId");
		if (savedId != null) {
			try {
				// An id that cannot be parsed is logged. An id with no saved query, or one
				// pointing to another kind of item, leaves the held query as it is.
				BookmarkStore.find(UUID.fromString(savedId)).filter(QueryDefinition.class::isInstance)
						.map(QueryDefinition.class::cast).ifPresent(queryHolder::loaded);
			} catch (IllegalArgumentException e) {
				Logger.warn("Saved query id {} of a collection tab is not valid", savedId);
			}
		}
		// The flag is set after the saved query was taken over. A missing or non-boolean entry
		// counts as unmodified.
		queryHolder.setModified(Boolean.TRUE.equals(state.get("query.modified")));
	}

	protected void saveFilter(CompositeBase state) {
		state.put("query.filter", getQuery());
	}

	protected void saveFilters(CompositeBase state) {
		saveFilter(state);
	}

	protected void restoreFilter(CompositeBase state) {
		if (state.containsKey("query.filter")) {
			setFilter(text(state, "query.filter"));
		}
	}

	protected void saveProjection(CompositeBase state) {
		state.put("query.projection", getProjection());
	}

	protected void saveSort(CompositeBase state) {
		state.put("query.sort", getSort());
	}

	protected void restoreSort(CompositeBase state) {
		if (state.containsKey("query.sort")) {
			setSort(text(state, "query.sort"));
		}
	}

	protected void saveLimits(CompositeBase state) {
		state.put("query.skip", getSkip());
		state.put("query.limit", getLimit());
	}

	protected void restoreLimits(CompositeBase state) {
		// A missing or unreadable entry keeps the current skip or limit.
		setSkip(number(state, "query.skip", getSkip()));
		setLimit(number(state, "query.limit", getLimit()));
	}

	/** The view the results are shown in (tree, table or JSON). */
	protected void saveView(CompositeBase state) {
		state.put("view.type", currentViewType().name());
	}

	protected void restoreView(CompositeBase state) {
		String type = text(state, "view.type");
		if (type != null) {
			try {
				// valueOf throws for an unknown name, and the view then stays as it is.
				showViewType(AiViewType.valueOf(type));
			} catch (IllegalArgumentException e) {
				Logger.warn("Unknown view type {} in a saved tab", type);
			}
		}
	}

	/** How the results are laid out: the view and the page size. */
	protected void saveColumns(CompositeBase state) {
		saveView(state);
		state.put("page.size", getPageSize());
	}

	protected void restoreColumns(CompositeBase state) {
		restoreView(state);
		restorePaging(state);
	}

	protected void saveFormat(CompositeBase state) {
		saveColumns(state);
	}

	protected void restorePaging(CompositeBase state) {
		// A page size that is missing or 0 keeps the current one.
		int size = number(state, "page.size", 0);
		if (size > 0) {
			setPageSize(size);
		}
	}

	/** Which part of the tab is highlighted with the focus: the query or the results. */
	protected void saveHighlights(CompositeBase state) {
		state.put("focus.target", focusTarget.name());
	}

	/** The split the tab is shown in and whether the AI helper is open. */
	protected void saveLayout(CompositeBase state) {
		state.put("layout.split", splitSize);
		state.put("aiHelperExpanded", isAiHelperShown());
	}

	protected void restoreLayout(CompositeBase state) {
		splitSize = number(state, "layout.split", splitSize);
	}

	protected void saveOptions(CompositeBase state) {
		state.put("page.size", getPageSize());
	}

	protected void restoreOptions(CompositeBase state) {
		restorePaging(state);
	}

	/** The entries of the restored state that nothing above reads are kept for the next save. */
	protected void saveExtras(CompositeBase state) {
		state.put("focus.target", focusTarget.name());
	}

	protected void restoreExtras(CompositeBase state) {
		Map<String, Object> unknown = new LinkedHashMap<>();
		for (Map.Entry<String, Object> entry : state.toMap().entrySet()) {
			// Known keys are dropped, along with those starting with "@", "view." or "query.".
			if (!KNOWN_KEYS.contains(entry.getKey()) && !entry.getKey().startsWith("@")
					&& !entry.getKey().startsWith("view.") && !entry.getKey().startsWith("query.")) {
				unknown.put(entry.getKey(), entry.getValue());
			}
		}
		// When nothing is left the field is null, so an empty map is never kept.
		extraState = unknown.isEmpty() ? null : new HashMap<>(unknown);
	}

	/** The state every tab writes: which part had the focus. */
	protected void writeState(CompositeBase state) {
		state.put("focus.target", focusTarget.name());
	}

	protected void readState(CompositeBase state) {
		String target = text(state, "focus.target");
		if (target != null) {
			try {
				// An unknown name falls back to the top-level tab, while a missing entry keeps the
				// current target.
				focusTarget = FocusTarget.valueOf(target);
			} catch (IllegalArgumentException e) {
				focusTarget = FocusTarget.TOP_LEVEL_TAB;
			}
		}
		// The extras are collected after the focus target is read.
		restoreExtras(state);
	}
}
