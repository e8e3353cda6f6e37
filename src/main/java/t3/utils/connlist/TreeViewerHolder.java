/*
 * Builds and drives a connection tree panel: a header toolbar, a search field with a match-case
 * toggle, and a sash holding a search-results table above the tree. Typing schedules a search on
 * the UI thread. The search indexes the loaded nodes of each connection in the search source,
 * fuzzy-matches them, and publishes at most 100 results through the update notifier, whose
 * listeners redraw the results table and show or hide it. Databases with containers not yet loaded
 * are loaded on a shared worker pool during a search, and their refreshed nodes are queued and
 * added to the tree in batches by flushPendingRefresh. Subclasses supply the content update, the
 * context-menu entries and item activation, and can reload a selected database, collection or
 * index group from the server.
 */
package t3.utils.connlist;

import t3.utils.connlist.folders.FunctionsNode;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Lists;

import java.time.Duration;
import java.time.Instant;
import java.util.AbstractQueue;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.pmw.tinylog.Logger;

import app.session.AccessManager;
import org.apache.commons.lang3.ArrayUtils;
import app.utils.BackgroundTask;
import app.utils.PermissionChecker;
import app.utils.PlatformUtils;
import app.utils.UpdateNotifier;
import t3.utils.settings.AiSettingsChecker;
import t3.utils.settings.AiSettingsListener;
import t3.utils.settings.keys.SettingKey;
import t3.utils.settings.ViewModel;
import t3.utils.keys.KeyBindings;
import t3.utils.actions.MenuAction;
import t3.utils.actions.ShortcutBinder;
import t3.utils.shortcuts.ShortcutTable;
import t3.utils.search.FuzzyMatcher;
import t3.utils.search.SearchNormalizer;
import t3.utils.swt.DetailsSash;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SearchAction;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.ToolBarFinder;
import t3.utils.viewers.BasicSearchColumn;
import t3.utils.viewers.SearchColumn;
import t3.utils.viewers.SearchViewer;
import t3.utils.viewers.SearchViewerFactory;
import t3.utils.viewers.SelectionHelper;
import app.utils.connman.MongoServerConnection;
import app.utils.connman.ConnectionSettings;
import t3.utils.tasks.TaskExecutor;
import t3.utils.gui.PlaceholderText;
import t3.utils.gui.theming.ThemeSettings;
import t3.utils.connlist.folders.ContainerNode;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import app.eldanex.gui.RestrictedTreeViewer;
import t3.eldanex.gui.querybuilder.buttons.ToggleBinder;

public abstract class TreeViewerHolder {
	/**
	 * Cap on listed matches; with 130 matches runSearch shows the first 100 by name plus a row
	 * saying at least 30 more were cut off.
	 */
	private static final int maxSearchResults = 100;
	private final ToolBar toolBar;
	StyledNodeLabelProvider labelProvider = new StyledNodeLabelProvider();
	private Composite parent, container, searchBar;
	private DetailsSash sash;
	/**
	 * Results shown in the results table; runSearch replaces its contents in place, and the
	 * selection helpers index into it.
	 */
	private List searchResults = new ArrayList<>();
	/**
	 * Connection nodes to search, set by setSearchSource; a null source gives an empty list.
	 */
	private ArrayList searchSource = new ArrayList<>();
	/**
	 * Volatile because worker tasks in refreshNodeAsync read it; while true, search-driven
	 * database loads are dropped. It is set when the query is empty, when the search is cancelled,
	 * or when the match list was truncated.
	 */
	private volatile boolean searchStopped = false;
	/**
	 * Fires after searchResults changes; the listeners added in createSearchBar and
	 * setupSearchViewer toggle the results pane and reload the results table.
	 */
	private UpdateNotifier updateNotifier = new UpdateNotifier();
	PlaceholderText searchField;
	private boolean matchCase = false;
	SearchViewer filteredViewer;
	/**
	 * Together with lastAppliedUpdate this collapses bursts of scheduleSearchUpdate calls into one
	 * search, as traced there.
	 */
	private AtomicLong updateCounter = new AtomicLong(0);
	private long lastAppliedUpdate = -1;
	/**
	 * Nodes whose reloaded children still have to be pushed into the tree viewer; drained as one
	 * batch by flushPendingRefresh.
	 */
	private AbstractQueue pendingRefresh = new ConcurrentLinkedQueue();
	/**
	 * Time of the last immediate flush: queueRefresh flushes at once only a second after it, and
	 * the search update thread waits until two seconds after it.
	 */
	private Instant lastFlush = Instant.now();
	private SearchAction primarySearchAction = new PrimarySearchAction(this);
	private SearchAction secondarySearchAction = new SecondarySearchAction(this);
	// Database nodes already queued for loading while searching
	private Cache matchCache = CacheBuilder.newBuilder().maximumSize(10000).expireAfterWrite(1L, TimeUnit.MINUTES).build();
	private static final ExecutorService ioExecutor;
	private static final TaskExecutor workerPool;
	static {
		ioExecutor = Executors.newCachedThreadPool();
		workerPool = TaskExecutor.create(4, ioExecutor);
		PermissionChecker.registerShutdown(ioExecutor::shutdownNow);
	}

	public final BaseConnectionTreeViewer treeViewer;
	public final Tree tree;
	protected final TreeContentProvider contentProvider;

	private ToolItem refreshItem;

	/**
	 * Builds the header, search bar and sash in that order so they stack top to bottom in the
	 * single-column layout; the tree is looked up only after setupSearchViewer has filled the
	 * sash, and treeViewer wraps that tree, so these steps cannot be reordered.
	 */
	public TreeViewerHolder(Composite parent) {
		this.parent = parent;
		container = new FocusAwareComposite(this, parent, SWT.NONE);
		container.setLayout(GridLayoutBuilder.layoutBuilder().columns(1).margins(0, 8).build());
		toolBar = createHeaderToolBar();
		// The connection dropdown and refresh button exist only while the access manager is
		// active; rebuildToolBar adds or removes them later.
		if (AccessManager.getInstance().isActive()) {
			addRefreshItem();
		}

		createSearchBar(container, parent);
		sash = new DetailsSash(container, SWT.VERTICAL);
		sash.setLayoutData(GridDataBuilder.fillBoth().align(SWT.FILL, SWT.FILL).grab(true, true).build());
		setupSearchViewer(sash);
		tree = (Tree) ToolBarFinder.treeFinder.find(sash);
		tree.setLinesVisible(false);

		// Deferred so the tree copies the search bar's background once it is set; skipped when a
		// custom theme is active or the bar is gone by then.
		if (!ThemeSettings.INSTANCE.isCustomTheme()) {
			tree.getDisplay().asyncExec(() -> {
				if (!SwtUtils.isDisposed(searchBar)) {
					tree.setBackground(searchBar.getBackground());
				}
			});
		}

		// Gives the results table 30 and the tree 70 parts of the height whenever both panes are
		// shown.
		sash.setWeights(new int[] { 30, 70 });

		ShortcutTable mainShortcuts = new ShortcutTable();
		bindFindKeys(mainShortcuts, true);
		ShortcutBinder.install(tree, mainShortcuts);

		treeViewer = createTreeViewer();
		contentProvider = new TreeContentProvider(treeViewer, 15);
		ViewModel viewModel = ViewModel.getInstance();
		contentProvider.setShowTriggers(viewModel.isShowTriggers());
		// Events and sequences follow the view model only when the global toolbar setting is "A";
		// otherwise both are shown. The listener below repeats this rule.
		if (AiSettingsChecker.getInstance().getValue(SettingKey.GlobalToolbar).equals("A")) {
			contentProvider.setShowEvents(viewModel.isShowEvents());
			contentProvider.setShowSequences(viewModel.isShowSequences());
		} else {
			contentProvider.setShowEvents(true);
			contentProvider.setShowSequences(true);
		}

		// Reapplies the same flags and refreshes the tree when any of the three tree-visibility
		// settings change; the listener is removed again when the tree is disposed.
		AiSettingsListener listener = changedSettings -> {
			if (changedSettings.contains("showFunctionsInConnectionTree")
			|| changedSettings.contains("showUsersInConnectionTree")
			|| changedSettings.contains("showRolesInConnectionTree")) {
				contentProvider.setShowTriggers(viewModel.isShowTriggers());
				if (AiSettingsChecker.getInstance().getValue(SettingKey.GlobalToolbar).equals("A")) {
					contentProvider.setShowEvents(viewModel.isShowEvents());
					contentProvider.setShowSequences(viewModel.isShowSequences());
				} else {
					contentProvider.setShowEvents(true);
					contentProvider.setShowSequences(true);
				}

				treeViewer.refresh();
			}
		};

		AiSettingsChecker.getInstance().addListener(listener);
		tree.addDisposeListener(e -> AiSettingsChecker.getInstance().removeListener(listener));
		treeViewer.setContentProvider(contentProvider);
		StyledNodeLabelProvider wrapped = new StyledNodeLabelProvider();
		treeViewer.setLabelProvider(new DelegatingStyledCellLabelProvider(wrapped));
		treeViewer.setAutoExpandLevel(2);
		Menu menu = new Menu(tree.getShell(), SWT.POP_UP);
		tree.setMenu(menu);

		// Clicking empty space below the items clears the selection, so the context menu and the
		// refresh actions then see an empty selection.
		tree.addListener(SWT.MouseDown, e -> {
			TreeItem item = tree.getItem(new Point(e.x, e.y));
			if (item == null)
				tree.deselectAll();
		});

		menu.addMenuListener(new ContextMenuListener(this, menu));
		// Starts with the results table hidden; the update notifier listener shows it once results
		// exist.
		sash.setMaximizedControl(tree);
		SwtUtils.persistSash(parent.getShell(), "ConnectionTree.SearchResultSash", sash);
	}

	/**
	 * Creates a two-column header row with the title label on the left and the toolbar from
	 * headerFinder pushed to the right end.
	 */
	private ToolBar createHeaderToolBar() {
		Composite searchArea = new Composite(container, SWT.NONE);
		searchArea
				.setLayoutData(GridDataBuilder.fillHorizontal().align(SWT.FILL, SWT.CENTER).grab(true, false).build());
		searchArea.setLayout(GridLayoutBuilder.defaultLayoutBuilder().equalWidth(false).columns(2).spacing(0, 0)
				.padding(5, 5, PlatformUtils.isMac() ? 10 : 0, 0).build());
		new Label(searchArea, SWT.NONE).setText("Open Connections");
		ToolBar toolBar = (ToolBar) ToolBarFinder.headerFinder.find(searchArea);
		toolBar.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));
		return toolBar;
	}

	private RestrictedTreeViewer createTreeViewer() {
		return new ConnectionTreeViewer(this, tree);
	}

	/**
	 * Adds the connection dropdown before the refresh button, so the button follows it in the
	 * toolbar.
	 */
	private void addRefreshItem() {
		new ConnectionDropdown(toolBar).init();

		refreshItem = new ToolItem(toolBar, SWT.PUSH);
		refreshItem.setImage(IconRegistry.getImage(IconKey.Refresh));
		refreshItem.setToolTipText("Refresh all open connections");
		refreshItem.addSelectionListener(new RefreshAllListener(this));
	}

	/**
	 * Returns if the toolbar is disposed. Every item, including the dropdown, is disposed and
	 * recreated only when showRefresh is true, then the header is laid out again to fit.
	 */
	public void rebuildToolBar(boolean showRefresh) {
		SwtUtils.runSafely(() -> {
			if (SwtUtils.isDisposed(toolBar)) {
				return;
			}

			ToolItem[] items = toolBar.getItems();

			for (ToolItem item : items) {
				item.dispose();
			}

			if (showRefresh) {
				addRefreshItem();
			}

			toolBar.pack();
			toolBar.getParent().layout(true, true);
		});
	}

	/**
	 * Must be called on the UI thread, since Display.getCurrent is null elsewhere. Each call takes
	 * a new number; the first queued run sets lastAppliedUpdate past every number handed out so
	 * far, so older queued runs return early. Example: three keystrokes queue tracks 1, 2 and 3;
	 * run 1 sets lastAppliedUpdate to 4 and searches the current text, and runs 2 and 3 see 2 < 4
	 * and 3 < 4 and skip.
	 */
	final void scheduleSearchUpdate() {
		long track = updateCounter.incrementAndGet();
		Display current = Display.getCurrent();

		current.asyncExec(() -> {
			if (track < lastAppliedUpdate) {
				return;
			}

			lastAppliedUpdate = updateCounter.incrementAndGet();
			runSearch();
			// After searching, a background thread sleeps in 250 ms steps until two seconds past
			// the last immediate flush, ignoring interrupts. It then flushes the pending queue on
			// the UI thread unless the display is gone, so loads started by this search still
			// reach the tree.
			new BackgroundTask(() -> {
				while (Instant.now().isBefore(lastFlush.plus(Duration.ofSeconds(2)))) {
					try {
						Thread.sleep(250);
					} catch (InterruptedException e) {
					}
				}

				if (!current.isDisposed()) {
					current.asyncExec(this::flushPendingRefresh);
				}
			}, "search update thread").start();
		});
	}

	/**
	 * Expects an ArrayList of connection tree nodes, or null for none, and reruns the search over
	 * it.
	 */
	final void setSearchSource(Object source) {
		if (source == null)
			searchSource = new ArrayList<>();
		else
			searchSource = (ArrayList) source;

		scheduleSearchUpdate();
	}

	/**
	 * With includeFind the find key runs the primary search action, as bound on the tree; the
	 * search field and the results table pass false and get the secondary action.
	 */
	private void bindFindKeys(ShortcutTable table, boolean includeFind) {
		table.bindAction(MenuAction.FIND_REPLACE_OPEN_FIND).onTrigger(() -> searchField.forceFocus());
		table.bindAction(MenuAction.FIND_REPLACE_FIND_NEXT).onAction(this::selectNext);
		table.bindAction(MenuAction.FIND_REPLACE_FIND_PREVIOUS).onAction(this::selectPrevious);
		if (includeFind) {
			table.bindKey(KeyBindings.findKey()).onAction(this::runPrimarySearchAction);
		} else {
			table.bindKey(KeyBindings.findKey()).onAction(this::runSecondarySearchAction);
		}

		// Clears the query, drops pending search-driven loads and returns focus to the tree if it
		// still exists.
		table.bindCode(27).onAction(() -> {
			cancelSearch();
			if (!SwtUtils.isDisposed(tree)) {
				tree.setFocus();
			}
		}); // escape
	}

	public abstract void updateContent();

	/**
	 * After signing in to or out of the Access Manager: the header offers its project order and
	 * refresh only while signed in, and the tree shows the managed connections.
	 */
	public void setLoggedIn(boolean loggedIn) {
		rebuildToolBar(loggedIn && AccessManager.getInstance().isActive());
		SwtUtils.runSafely(this::updateContent);
	}

	/**
	 * Cancels first so the action starts from an empty query with search-driven loads stopped.
	 */
	private void runPrimarySearchAction() {
		cancelSearch();
		primarySearchAction.execute();
	}

	final void runSecondarySearchAction() {
		cancelSearch();
		secondarySearchAction.execute();
	}

	private void selectPrevious() {
		selectRelative(-1);
	}

	/**
	 * Steps from the first selected result by dist, clamped below at 0, and stops at the end
	 * instead of wrapping. With 5 results and the last one selected, next gives min(4+1, 5) = 5,
	 * which is not below the size, so nothing changes; previous from index 0 reselects index 0. A
	 * selection not in the list gives indexOf -1, so next lands on the first result.
	 */
	final void selectRelative(int dist) {
		List selected = filteredViewer.getSelectionSource().toList();
		int idx = 0;
		if (!selected.isEmpty()) {
			idx = searchResults.indexOf(selected.get(0));
		}

		int newIndex = Math.max(0, Math.min(idx + dist, searchResults.size()));

		if (searchResults.size() <= newIndex) {
			return;
		}

		revealItem((ColorableItem) searchResults.get(newIndex));
	}

	/**
	 * Selects the item in both the results table and the tree, revealing it. A null or no longer
	 * listed item falls back to selectRelative(-size), which clamps to the first result, or does
	 * nothing when the list is empty; that call passes a listed element, so it recurses no
	 * further.
	 */
	private void revealItem(ColorableItem item) {
		if (item != null && searchResults.contains(item)) {
			filteredViewer.select(SelectionHelper.of(new ColorableItem[] { item }));
			treeViewer.setSelection(new StructuredSelection(item), true);
		} else {
			selectRelative(-searchResults.size());
		}
	}

	private void selectNext() {
		selectRelative(1);
	}

	/**
	 * Both columns share one NameLabelProvider, each followed by its own column-specific provider.
	 */
	private void setupSearchViewer(DetailsSash sash) {
		filteredViewer = SearchViewerFactory.create(sash, 0, false);
		filteredViewer.setLabel("Search results");
		SearchColumn nameCol = new BasicSearchColumn();
		SearchColumn locationCol = new BasicSearchColumn();
		ArrayList columns = Lists.newArrayList(nameCol, locationCol);
		nameCol.setText("Name");
		nameCol.setWidth(300);
		NameLabelProvider labelProvider = new NameLabelProvider(this);
		nameCol.addLabelProvider(labelProvider);
		nameCol.addLabelProvider(new ConnectionLabelProvider(this));
		locationCol.setText("Details");
		locationCol.setWidth(200);
		locationCol.addLabelProvider(labelProvider);
		locationCol.addLabelProvider(new DetailsLabelProvider(this));
		ShortcutTable resultShortcuts = new ShortcutTable();
		// The find key is enabled here only while the selected result is a TextItem, such as the
		// truncation row, and its action does nothing.
		resultShortcuts.bindKey(KeyBindings.findKey()).enabledWhen(() -> getSelectedItem(filteredViewer) instanceof TextItem)
		.onAction(() -> {});
		bindFindKeys(resultShortcuts, false);

		filteredViewer.addSelectionListener(new ViewerSelectionListener(this, resultShortcuts));
		// On each results change, keeps a single selected result selected if it is still listed,
		// otherwise selects the first result, then lays out the sash again.
		updateNotifier.addListener(() -> {
			List previous = filteredViewer.getSelectionSource().toList();
			ColorableItem restored = null;
			if (previous.size() == 1) {
				restored = (ColorableItem) previous.get(0);
			}

			filteredViewer.setContent(searchResults, columns);
			revealItem(restored);
			sash.layout(true, true);
		});
	}

	private void createSearchBar(Composite outerContainer, Composite parent) {
		searchBar = new Composite(outerContainer, SWT.NONE);
		searchBar
				.setLayoutData(GridDataBuilder.fillHorizontal().align(SWT.FILL, SWT.CENTER).grab(true, false).build());
		searchBar
				.setLayout(GridLayoutBuilder.defaultLayoutBuilder().columns(3).equalWidth(false).spacing(0, 0)
						.padding(3, 0, PlatformUtils.isMac() ? 4 : 0, 0).build());

		// The placeholder names the first key combination bound to open find, and drops the
		// parentheses when none is bound; it is recomputed when shortcut settings change.
		Supplier<String> labelSupplier = () -> {
			String combo = MenuAction.FIND_REPLACE_OPEN_FIND.formatFirstKeyCombination();
			return "Search open connections" + (combo.isEmpty() ? "" : " (" + combo + ")");
		};
		searchField = new PlaceholderText(searchBar, labelSupplier.get(), SWT.SEARCH | SWT.ICON_SEARCH | SWT.BORDER);
		searchField.setToolTipText("Filter open connections, databases, collections and views.");
		searchField.setLayoutData(GridDataBuilder.fillHorizontal().align(SWT.FILL, SWT.CENTER).grab(true, false)
				.indent(3, PlatformUtils.isMac() ? 4 : 0).build());
		searchField.setBackground(outerContainer.getBackground());
		// A present text value re-enables search-driven loads before the search is scheduled.
		searchField.addTextChangeListener(() -> {
			if (searchField.getTextValue().isPresent()) {
				searchStopped = false;
			}

			scheduleSearchUpdate();
		});
		// Reacts only to shortcut changes, running only while the field is alive: it refreshes the
		// placeholder and clears an unfocused field that has no text value.
		AiSettingsListener updateListener = changedSettings -> SwtUtils.runIfAlive(searchField, () -> {
			if (!changedSettings.contains("shortcutManager")) {
				return;
			}

			searchField.setPlaceholder(labelSupplier.get());
			Optional filterOpt = searchField.getTextValue();
			if (!searchField.isFocusControl() && filterOpt.isEmpty()) {
				searchField.clear();
			}
		});
		AiSettingsChecker.getInstance().addListener(updateListener);
		container.addDisposeListener(e -> AiSettingsChecker.getInstance().removeListener(updateListener));
		// Hides the results table by maximizing the tree whenever searchResults is empty, and
		// shows both panes otherwise.
		updateNotifier.addListener(() -> {
			if (searchResults.isEmpty()) {
				sash.setMaximizedControl(tree);
			} else {
				sash.setMaximizedControl(null);
			}
		});

		ShortcutTable mainShortCuts = new ShortcutTable();
		mainShortCuts.bindKey(KeyBindings.findKey()).enabledWhen(() -> getSelectedItem(filteredViewer) instanceof TextItem)
		.onAction(() -> {});
		bindFindKeys(mainShortCuts, false);
		mainShortCuts.bindKey(KeyBindings.findKey()).onTrigger(() -> {
			cancelSearch();
			return false;
		});
		mainShortCuts.bindCode(SWT.ARROW_UP).onAction(this::selectPrevious);
		mainShortCuts.bindCode(SWT.ARROW_DOWN).onAction(this::selectNext);
		ShortcutBinder.install(searchField, mainShortCuts);

		ToolBar caseToolbar = (ToolBar) ToolBarFinder.searchFinder.find(searchBar);
		caseToolbar.setBackground(searchBar.getBackground());
		caseToolbar.setLayoutData(GridDataBuilder.fillBoth().indent(0, PlatformUtils.isMac() ? 4 : 0).build());
		ToolItem item = new ToolItem(caseToolbar, SWT.CHECK);
		item.setToolTipText("Match case");
		item.setImage(IconRegistry.getImage(IconKey.SearchMatchCaseSelected));
		// updater reapplies the toggle's appearance from matchCase, so it runs once now and again
		// after each click.
		Runnable updater = ToggleBinder.bind(item, IconRegistry.getImage(IconKey.SearchMatchCase),
				() -> matchCase);
		updater.run();
		// Toggling case resets the stop flag and reruns the search, since matches differ between
		// modes.
		item.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
			matchCase = item.getSelection();
			searchStopped = false;
			scheduleSearchUpdate();
			updater.run();
		}));
	}

	private Object getSelectedItem(SearchViewer searchViewer) {
		List selectionList = searchViewer.getSelectionSource().toList();
		return selectionList.isEmpty() ? null : selectionList.get(0);
	}

	/**
	 * Lowercases the query unless match case is on. An empty query yields no results and marks the
	 * search stopped, which also discards pending search-driven loads.
	 */
	private void runSearch() {
		String query = searchField.getTextValue().orElse("");
		if (!matchCase) {
			query = query.toLowerCase();
		}

		List results = new ArrayList<>();
		if (!query.isEmpty()) {
			// Keys are the nodes themselves, so an ancestor reached from several matches keeps one
			// entry with its normalized text.
			Map searchMap = new HashMap<>();
			List items = collectSearchableItems();

			for (Object item : items) {
				indexItem((ColorableItem) item, searchMap);
			}

			FuzzyMatcher matcher = new FuzzyMatcher(false, matchCase);
			matcher.addEntries(searchMap.entrySet());
			List matched = matcher.match((new SearchNormalizer()).normalize(query));
			int totalMatches = matched.size();
			results = (List) matched.stream().sorted(Comparator.comparing(ColorableItem::getName))
					.limit(maxSearchResults).collect(Collectors.toList());
			if (totalMatches > maxSearchResults) {
				// placeholder entry telling how many matches were cut off
				results.add(new TextItem(
						String.format("(at least %d more matches - search stopped)", totalMatches - maxSearchResults)));
				// A truncated search counts as stopped, so the database loads it triggered are
				// discarded in refreshNodeAsync.
				searchStopped = true;
			} else {
				searchStopped = false;
			}
		} else {
			searchStopped = true;
		}

		// Listeners fire only when the list actually changed, so unchanged results leave the table
		// and its selection untouched.
		if (!searchResults.equals(results)) {
			searchResults.clear();
			searchResults.addAll(results);
			updateNotifier.notifyUpdate();
		}
	}

	/**
	 * Skips a search-source node whose connection was already seen, so each connection is searched
	 * once. Only loaded containers contribute children; a database with any unloaded container is
	 * requested through refreshNode with waitForSearch, at most once per cache period. The result
	 * lists container children first, then databases, then connection nodes.
	 */
	private List collectSearchableItems() {
		List roots = new ArrayList<>();
		List states = new ArrayList<>();
		List containerResults = new ArrayList<>();
		HashSet visited = new HashSet<>();
		searchSource.forEach(stateTmp -> {
			if (visited.contains(((ConnectionTreeNode) stateTmp).getConnection())) {
				return;
			}

			visited.add(((ConnectionTreeNode) stateTmp).getConnection());
			roots.add(stateTmp);
			((ConnectionTreeNode) stateTmp).getDatabases().forEach(dbTmp -> {
				boolean allLoaded = true;
				for (ContainerNode treeContainer : Lists.newArrayList(new ContainerNode[] { dbTmp.getTables(), dbTmp.getViews(),
						dbTmp.getCollections(), dbTmp.getFunctions(), dbTmp.getTriggers(), dbTmp.getEvents(), dbTmp.getSequences() })) {
					if (treeContainer.isLoaded()) {
						containerResults.addAll(treeContainer.getChildren());
					} else {
						allLoaded = false;
					}
				}
				states.add(dbTmp);
				// load databases whose containers are not loaded yet, once per cache period
				if (!allLoaded && matchCache.getIfPresent(dbTmp) == null) {
					matchCache.put(dbTmp, dbTmp);
					refreshNode(dbTmp, true);
				}
			});
		});
		return (List) Stream.concat(containerResults.stream(), Stream.concat(states.stream(), roots.stream()))
				.collect(Collectors.toList());
	}

	/**
	 * Pushes all queued nodes into the viewer as one batch if the tree is alive; the queue is
	 * cleared either way so the same nodes are not pushed twice.
	 */
	private void flushPendingRefresh() {
		if (!pendingRefresh.isEmpty()) {
			if (SwtUtils.isAlive(tree)) {
				treeViewer.addItems(pendingRefresh.toArray(), true);
			}
			pendingRefresh.clear();
		}
	}

	/**
	 * Flushes immediately at most once per second. Otherwise the item waits for the flush a second
	 * later (or the search update thread's).
	 */
	private void queueRefresh(ColorableItem o) {
		pendingRefresh.add(o);
		if (Instant.now().isAfter(lastFlush.plus(Duration.ofSeconds(1)))) {
			flushPendingRefresh();
			lastFlush = Instant.now();
		} else {
			// Each deferred item schedules its own one-second timer on the UI thread; a timer that
			// finds the queue already drained does nothing.
			tree.getDisplay().timerExec(1000, this::flushPendingRefresh);
		}
	}

	/**
	 * Walks from the item up through its parents, stopping before the enclosing connection node or
	 * at a null parent. Connection nodes are indexed by name, databases and reveal targets by
	 * search text. A reveal target is left out when the content provider hides its kind:
	 * FunctionsNode follows the triggers flag, UserNode the events flag and NodeLabelItem the
	 * sequences flag.
	 */
	private void indexItem(ColorableItem colorableItem, Map map) {
		ColorableItem item = colorableItem;
		boolean include = true;
		SearchNormalizer nameNormalizer = new SearchNormalizer();
		// do-while, so the starting item is indexed even when it is itself a connection node.
		do {
			if (item == null) {
				return;
			}

			if (item instanceof ConnectionTreeNode) {
				map.put(item, nameNormalizer.normalize(item.getName()));
			}

			if (item instanceof DatabaseNode) {
				map.put(item, nameNormalizer.normalize(item.getSearchText()));
			}

			if (item instanceof RevealTarget) {
				include = true;
				if (item instanceof FunctionsNode && !contentProvider.isShowTriggers()) {
					include = false;
				} else if (item instanceof UserNode && !contentProvider.isShowEvents()) {
					include = false;
				} else if (item instanceof NodeLabelItem && !contentProvider.isShowSequences()) {
					include = false;
				}

				if (include) {
					map.put(item, nameNormalizer.normalize(item.getSearchText()));
				}
			}

			item = item.getParentNode();
		} while (!(item instanceof ConnectionTreeNode));
	}

	/**
	 * With the field cleared and searchStopped set, queued search-driven loads are dropped, and
	 * the rescheduled search empties the results.
	 */
	private void cancelSearch() {
		searchField.clear();
		searchStopped = true;
		scheduleSearchUpdate();
	}

	public boolean hasTreeFocus() {
		Control focused = tree.getDisplay().getFocusControl();
		return focused != null && focused == tree;
	}

	protected abstract void populateContextMenu(Menu paramMenu);

	protected abstract void onItemActivated(Object paramObject);

	public void setOption(String key, String value) {
		contentProvider.setOption(key, value);
	}

	/**
	 * Refreshes the database of the first selected item, whether that item is a database or one of
	 * its containers; any other selection leaves node null, which refreshNodeAsync ignores.
	 */
	public void refreshSelectedNode() {
		TreeItem[] selection = tree.getSelection();
		if (ArrayUtils.isEmpty(selection)) {
			return;
		}

		DatabaseNode node = null;
		if (selection[0].getData() instanceof DatabaseNode) {
			node = (DatabaseNode) selection[0].getData();
		} else if (selection[0].getData() instanceof ContainerNode) {
			node = ((ContainerNode) selection[0].getData()).getDatabase();
		}

		refreshNodeNow(node);
	}

	/**
	 * Passes false for waitForSearch, so searchStopped never discards this load.
	 */
	public void refreshNodeNow(DatabaseNode node) {
		refreshNodeAsync(node, false, () -> {
		});
	}

	public void refreshNode(DatabaseNode node, boolean waitForSearch) {
		refreshNodeAsync(node, waitForSearch, () -> {
		});
	}

	public void refreshNodeThen(DatabaseNode node, Runnable then) {
		refreshNodeAsync(node, false, then);
	}

	/**
	 * Returns at once if the tree is disposed or node is null. The load runs on the shared worker
	 * pool. A search-driven request that finds the search stopped removes the database from
	 * matchCache so a later search can ask again, and cancels its task.
	 */
	private void refreshNodeAsync(DatabaseNode node, boolean waitForSearch, Runnable then) {
		if (tree.isDisposed()) {
			return;
		}

		if (node != null) {
			Display display = tree.getDisplay();
			workerPool.submit(task -> {
				if (waitForSearch && searchStopped) {
					Logger.debug("Search cancelled, discarding refresh request for database node " + node);
					matchCache.invalidate(node);
					if (task != null) {
						task.cancel();
					}

					return;
				}

				task.setTarget(node.getLoadTarget());
				// The callback runs on the UI thread and does nothing once the tree is disposed.
				// On failure the database is cleared and given a selected "Couldn't load!" entry
				// built on its collections container; on success each container is queued, then
				// the database itself. In both cases then runs on the common fork-join pool, not
				// on the UI thread.
				node.getConnection().loadDatabase(node.getName(), failure -> display.asyncExec(() -> {
					if (tree.isDisposed()) {
						return;
					}

					if (failure != null) {
						node.clear();
						CollectionNode couldNotLoadNode = new CollectionNode("Couldn't load!", node.getCollections());
						couldNotLoadNode.setSelected(true);
						queueRefresh(node);
						CompletableFuture.runAsync(then);
					} else {
						node.forEachContainer(this::queueRefresh);
						queueRefresh(node);
						CompletableFuture.runAsync(then);
					}
				}), task);
			});
		}
	}

	/**
	 * Reloads the collection behind the first selected index group; any other selection does
	 * nothing.
	 */
	public void refreshSelectedGroup() {
		TreeItem[] selection = tree.getSelection();
		if (ArrayUtils.isEmpty(selection)) {
			return;
		}

		Object data = selection[0].getData();
		if (data instanceof IndexGroupNode) {
			refreshDatabase(((IndexGroupNode) data).getCollectionNode());
		}

	}

	/**
	 * Like refreshSelectedGroup, but reaches the collection through the group's parent node, which
	 * it casts to CollectionNode.
	 */
	public void refreshSelectedParent() {
		TreeItem[] selection = tree.getSelection();
		if (ArrayUtils.isEmpty(selection)) {
			return;
		}

		Object data = selection[0].getData();
		if (data instanceof IndexGroupNode) {
			refreshDatabase((CollectionNode) ((IndexGroupNode) data).getParentNode());
		}

	}

	/**
	 * Handles a selected database, collection or index group. For a collection with buckets, the
	 * collection named "system.buckets." plus its name is reloaded as well.
	 */
	public void refreshSelectedDatabase() {
		TreeItem[] selection = tree.getSelection();
		if (ArrayUtils.isEmpty(selection)) {
			return;
		}

		if (selection[0].getData() instanceof DatabaseNode) {
			refreshNodeNow((DatabaseNode) selection[0].getData());
		}
		if (selection[0].getData() instanceof CollectionNode) {
			CollectionNode node = (CollectionNode) selection[0].getData();
			refreshDatabase(node);
			if (node.hasBuckets()) {
				refreshDatabase(node.getDatabase().findCollection("system.buckets." + node.getName()));
			}
		}

		Object data = selection[0].getData();
		if (data instanceof IndexGroupNode) {
			refreshDatabase((CollectionNode) ((IndexGroupNode) data).getParentNode());
		}

	}

	/**
	 * Ignored while the collection is already loading. When the callback arrives, the task is
	 * released back to the pool on the UI thread, and a failed release is only logged. The
	 * collection is then cleared and rebuilt: a selected "Couldn't load!" index entry on failure,
	 * otherwise one IndexNode per fetched entry under its index group, and the viewer refreshes
	 * that collection. If fetchItems returns null, the node stays cleared and is not refreshed.
	 */
	public void refreshDatabase(CollectionNode node) {
		if (node.isLoading()) {
			return;
		}

		Display display = tree.getDisplay();
		workerPool.submit(task -> {
			MongoServerConnection connection = node.getConnection();
			connection.loadItems(node.getDatabaseName(), node.getName(), node.getOptions(),
					failure -> display.asyncExec(() -> {
						try {
							workerPool.release(task);
						} catch (IllegalStateException ex) {
							Logger.error(ex);
						}

						if (tree.isDisposed()) {
							return;
						}

						node.clear();
						if (failure != null) {
							IndexNode couldNotLoadNode = new IndexNode(new TreeEntry("Couldn't load!"),
									node.getIndexGroup());
							couldNotLoadNode.setSelected(true);
							treeViewer.refresh(node, true);
						} else {
							List items = connection.fetchItems(node.getDatabaseName(), node.getName(),
									node.getOptions());
							if (null == items) {
								return;
							}

							for (Object entry : items) {
								new IndexNode((TreeEntry) entry, node.getIndexGroup());
							}

							treeViewer.refresh(node, true);
						}
					}));
		});
	}

	/**
	 * Returns null for anything that is not a ColorableItem.
	 */
	public ConnectionSettings getConnection(Object elem) {
		return elem instanceof ColorableItem ? ((ColorableItem) elem).getConnection().getSettings() : null;
	}

	public BaseConnectionTreeViewer getTreeViewer() {
		return treeViewer;
	}

	public Composite getParent() {
		return parent;
	}

	public Control getControl() {
		return container;
	}

	public ConnectionTreeNode getConnectionNode(MongoServerConnection connection) {
		return contentProvider.findConnectionNode(connection);
	}

	public DatabaseNode getDatabaseNode(MongoServerConnection connection, String databaseName) {
		return contentProvider.findCollectionNode(connection, databaseName);
	}

	/**
	 * A null item clears the selection.
	 */
	public void setSelectedItem(Object item, boolean reveal) {
		StructuredSelection selection = item == null ? new StructuredSelection()
				: new StructuredSelection(item);
		treeViewer.setSelection(selection, reveal);
	}

	public TreeItem[] getSelection() {
		return tree.getSelection();
	}

	public Tree getTree() {
		return tree;
	}

	/** Lists the databases of each connection again from the server and redraws the tree. */
	public void refreshAll() {
		// Only top-level tree items holding a connection node are reloaded; the viewer refresh
		// follows regardless.
		for (TreeItem item : tree.getItems()) {
			if (item.getData() instanceof ConnectionTreeNode node) {
				node.refreshChildren(node.getConnection());
			}
		}
		treeViewer.refresh(true);
	}

	public PlaceholderText getSearchField() {
		return searchField;
	}
}
