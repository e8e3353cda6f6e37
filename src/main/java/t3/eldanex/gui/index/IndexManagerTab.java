/*
 * Shows the indexes of one MongoDB collection in a sortable tree and lets the user add, edit,
 * drop, hide, copy and paste them. The constructor builds an info bar, a toolbar and the tree,
 * starts a schema sample whose result feeds the index dialogs, and subscribes to a shared index
 * event bus. Changes run on the server through async tasks whose callbacks return to methods such
 * as onIndexCreated or onIndexCreationError, and refreshIndexes then reloads the tree and
 * reselects a row by name. A tab can be saved to a state map and rebuilt from it; the rebuilt tab
 * starts with no connection and loads its indexes only once the connection is restored.
 * updateButtons recomputes the toolbar from the selection, read-only mode and whether the server
 * supports hidden indexes.
 */
package t3.eldanex.gui.index;

import com.mongodb.client.model.IndexOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Timer;
import java.util.function.Consumer;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.pmw.tinylog.Logger;

import app.eldanex.gui.AppWindow;
import app.eldanex.gui.DatabaseInfoBar;
import app.eldanex.gui.StyledLabels;
import app.eldanex.gui.TreeNodeType;
import app.eldanex.gui.WorkspaceNavigator;
import t3.eldanex.gui.index.options.IndexDefinition;
import t3.eldanex.gui.index.model.IndexContentProvider;
import t3.eldanex.gui.index.model.IndexDialogResult;
import t3.eldanex.gui.index.model.IndexEvent;
import t3.eldanex.gui.index.model.IndexItem;
import t3.eldanex.gui.index.util.IndexChecks;
import app.utils.CTabUtils;
import app.utils.DocumentUtils;
import app.utils.Feature;
import app.utils.InvalidCollationStrengthException;
import app.utils.PermissionChecker;
import app.utils.PlatformUtils;
import app.utils.RelayoutTarget;
import app.utils.TabType;
import t3.utils.actions.ShortcutBinder;
import t3.utils.actions.MenuAction;
import t3.utils.keys.KeyBindings;
import t3.utils.shortcuts.ShortcutTable;
import app.utils.connman.MongoServerConnection;
import t3.utils.connman.version.ServerVersion;
import t3.utils.document.DocumentAttribute;
import t3.utils.document.DocumentNode;
import t3.utils.document.FieldType;
import t3.utils.gui.ActionMenuItem;
import t3.utils.gui.connection.MessageDialogs;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.connlist.CollectionNode;
import t3.utils.connlist.ConnectionGroup;
import t3.utils.connlist.ConnectionIdentity;
import app.utils.hex.JsonDocumentReader;
import t3.utils.mongo.sampling.FieldSampler;
import t3.utils.mongo.tasks.AsyncRunner;
import t3.utils.schema.SchemaLoader;
import t3.utils.schema.SchemaScanListener;
import t3.utils.settings.AiSettingsChecker;
import t3.utils.state.CompositeBase;
import t3.utils.state.CompositeKind;
import t3.utils.logging.TelemetryReporter;
import t3.utils.widgets.CollectionContext;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.ToolBarFinder;
import t3.utils.swt.tabs.ConnectionInfo;
import t3.utils.swt.tabs.DTabFolder;

public final class IndexManagerTab extends ConnectionInfo implements RelayoutTarget, SchemaScanListener, CollectionContext {

	/**
	 * Name of the extra node that schemaScanDone appends to every scanned schema, so the index
	 * dialogs can offer a key covering all fields.
	 */
	public static final String ALL_FIELDS_KEY = "$** (all fields)";
	/**
	 * Passed as the last argument of every schema scan, together with the sampling percent from
	 * the global settings.
	 */
	public static final int SAMPLE_SIZE = 100;
	final AppWindow 						appWindow;
	
	final DTabFolder						parentWindow;
	MongoServerConnection							connection;
	final String 							database;
	final String 							collection;
	private final String					originalIndexName;
	/**
	 * Always a top-level index row; updateSelection maps a child row to its parent. refreshIndexes
	 * swaps it for the fresh item of the same name, and it keeps the old object when that name is
	 * gone.
	 */
	IndexItem							selectedIndex;
	private final DatabaseInfoBar			collectionView;
	/**
	 * True only with a connection to a server of version 4.4 or newer; updateButtons uses it to
	 * gate the hide item and its info item.
	 */
	boolean 								hiddenIndexSupported;
	private ToolItem 						refreshItem;
	private ToolItem 						addItem;
	private ToolItem 						dropItem;
	private ToolItem 						editItem;
	private ToolItem 						detailsItem;
	private ToolItem 						hideItem;
	private ToolItem 						hideInfoItem;
	/**
	 * Created only when copying indexes is permitted at toolbar build time; otherwise both stay
	 * null.
	 */
	ToolItem 								copyItem;
	ToolItem 								pasteItem;
	/**
	 * Empty until the first scan finishes, then replaced on the display thread by each scan
	 * result; it is handed to every index dialog.
	 */
	private 	DocumentAttribute			schemaInfo = new DocumentAttribute();
	/**
	 * Its isReady result decides whether the add and edit actions open a dialog at all.
	 */
	private final SchemaLoader 			schemaLoader = new FieldSampler();
	/**
	 * Cancelled by onIndexCreated once the new index is found on the server; it may be null.
	 */
	Timer 									pollTimer;
	Tree 									indexTree;
	TreeViewer								treeViewer;
	private final TreeColumnLayout 			columnLayout = new TreeColumnLayout();
	/**
	 * Static, so all tabs share one popup menu; showContextMenu disposes the previous menu before
	 * building the next.
	 */
	private static Menu 					contextMenu;
	/**
	 * Names of the expanded index rows. They are captured before the tree input is replaced and
	 * reapplied after it, and saveState stores them.
	 */
	private List 				expandedNames = new ArrayList<>();
	/**
	 * Held in a field so that dispose unsubscribes the same instance the constructor subscribed.
	 */
	private final Consumer<IndexTabEvent> eventHandler = (Consumer<IndexTabEvent>) this::handleEvent;
	final IndexService indexService = new IndexService();
	private static final String TAB_NAME = "IndexManagerTab";
	StatusBar statusBar;
	/**
	 * Asked of the server in the constructor when there is a connection; the restore constructor
	 * takes it from the saved state instead.
	 */
	private boolean timeSeriesCollection = false;

	/** Set when the tab is restored from saved state **/
	private boolean restoredFromState = false;
	/**
	 * Expanded names and selected index name read from saved state; loadIndexes applies them once
	 * the connection is back.
	 */
	private List savedExpandedElements = new ArrayList<>();
	private String savedSelectedIndex;

	/**
	 * Construction alone does not list anything: createPartControl registers the tab's state and
	 * then lists the indexes, selecting indexName.
	 */
	public static IndexManagerTab create(Composite parent, MongoServerConnection connection, String database, String collection, String indexName) {
		IndexManagerTab tab = new IndexManagerTab(parent, connection, database, collection, indexName);
		tab.createPartControl();
		return tab;
	}

	/**
	 * Rebuilds a tab from saved state. It starts with no connection; once restoreConnection
	 * completes, the connection is restored on the display thread and the indexes are loaded.
	 */
	public IndexManagerTab(ChatTranscript state, CompositeKind context) {
		// Delegates with a null connection, so the other constructor skips every server query:
		// hidden support and the time-series flag both come out false.
		this((Composite) context.get("parent"), null,
				(String) state.get("database"), 
				(String) state.get("collection"),
				(String) state.get("originalIndexName"));
		init();
		savedExpandedElements = (List) state.get("expandedElements");
		savedSelectedIndex = (String) state.get("selectedIndex");
		// Overrides the false that the delegated constructor set for lack of a connection.
		timeSeriesCollection =  (Boolean) state.get("isTimeSeriesCollection");
		restoredFromState = true;
		// The callback redraws the parent at once, then hands the deferred work to runLater:
		// rebuild the connection, give it to the info bar, and list the indexes.
		restoreConnection(state, r -> {
			getParent().redraw();
			
			runLater(() -> {
				this.connection = restoreConnection(state);
				collectionView.updateConnection(this.connection);
				loadIndexes();
			});
		});
	}

	/**
	 * Order matters. Hidden support must be known before refreshIndexes reaches updateButtons. The
	 * saved expansion must be applied after refreshIndexes, because that call rebuilds
	 * expandedNames from the freshly collapsed tree. The tree's data is the array that
	 * refreshIndexes last passed to setInput.
	 */
	private void loadIndexes() {
		updateHiddenSupport();
		refreshIndexes(savedSelectedIndex);
		scanSchema(database, collection);
		
		// Replaces expandedNames only when the saved state held some; an empty saved list leaves
		// the result of refreshIndexes in place.
		if(CollectionUtils.isNotEmpty(savedExpandedElements)) {
			expandedNames = savedExpandedElements;
			restoreExpanded((IndexItem[]) treeViewer.getTree().getData());
		}
		updatePasteEnabled();
	}

	/**
	 * parent must be a DTabFolder. connection may be null on the restore path; hidden-index
	 * support, the schema scan and the time-series flag then take their no-connection values.
	 */
	public IndexManagerTab(Composite parent, MongoServerConnection connection, String database, String collection, String indexName) {
		super(parent, SWT.NONE, connection);
		// The parent must be a DTabFolder, or this cast throws.
		this.parentWindow = (DTabFolder) parent;
		this.appWindow = AppWindow.getInstance();
		this.connection = connection;
		this.database = database;
		this.collection = collection;
	
		setLayout(GridLayoutBuilder.create()
				.build());

		// A separate container with its own margins holds the collection info bar above the
		// toolbar.
		Composite externalToolbarLayoutContainer = new Composite(this, SWT.NONE);
		externalToolbarLayoutContainer.setLayout(GridLayoutBuilder.create()
				.extendedMargins(8, 8, 5, 5)
				.build());
		externalToolbarLayoutContainer.setLayoutData(GridDataBuilder.create()
				.grab(true, false)
				.build());
		
		// Info bar naming the collection, with an "Indexes" suffix; saveState stores it as child
		// state.
		collectionView = DatabaseInfoBar.create(externalToolbarLayoutContainer,
				connection,
				database,
				collection,
				TreeNodeType.COLLECTION,
				Optional.of("Indexes"));

		collectionView.setLayoutData(GridDataBuilder.create()
				.grab(true, false)
				.build());
		
		SwtUtils.applyTheme(this);

		updateHiddenSupport();
		// Assigned after updateHiddenSupport but before anything reads it. getColor,
		// createPartControl and saveState all use it, and it may be null or blank.
		originalIndexName = indexName;
		scanSchema(database, collection);
		createContents(this);
	
		
		// The time-series check needs a server query, so without a connection it defaults to
		// false.
		if(null == connection) {
			this.timeSeriesCollection = false;
		}else {
			this.timeSeriesCollection = indexService.isTimeSeriesCollection(connection, database, collection);
		}
		// Lets copies and time-series index changes made in any index tab reach this one as well;
		// dispose removes the subscription.
		IndexEventBus.getInstance().subscribe(eventHandler);
		updatePasteEnabled();
	}

	/**
	 * INDEX_COPIED only re-evaluates the paste item, while TIMESERIES_INDEX_MODIFIED reloads the
	 * list and keeps the current selection by name. Both are ignored while the tab has no
	 * connection, which is the case for a restored tab that is still waiting for it.
	 */
	private void handleEvent(IndexTabEvent event) {
		
		if (IndexTabEvent.INDEX_COPIED.equals(event)) {
			if (null != connection && null != database && null != collection) {
				updatePasteEnabled();
			}
		}
		
		if(IndexTabEvent.TIMESERIES_INDEX_MODIFIED.equals(event)) {
			if (null != connection && null != database && null != collection) {
				refreshIndexes(null != selectedIndex ? selectedIndex.getName() : null);
			}
		}
	}
	
	/**
	 * Paste is enabled only when the tree view's history holds copied indexes and the tab is not
	 * read-only. When the history is null or empty, the item keeps its current state, and it
	 * starts disabled.
	 */
	final void updatePasteEnabled() {
		if(!SwtUtils.isDisposed(pasteItem)) {
			boolean enabled = false;
			if (null != appWindow.getTreeView().getHistory() 
				&& CollectionUtils.isNotEmpty(appWindow.getTreeView().getHistory().indexes) 
			){

				if (CollectionUtils.isNotEmpty(appWindow.getTreeView().getHistory().indexes)) {
					enabled = !isReadOnly();
				}
				
				pasteItem.setEnabled(enabled);
			}
		}
	}

	private void updateHiddenSupport() {
		if(connection != null) {
			// Hidden indexes need a server at version 4.4 or newer.
			hiddenIndexSupported = connection.isVersionAtLeast(ServerVersion.of(4, 4));
		}else {
			hiddenIndexSupported = false;
		}

	}

	private void createContents(Composite parent) {
		// Toolbar at the top
		createToolBar(parent);

		Composite content =  new Composite(parent, SWT.NONE);
		content.setLayoutData(GridDataBuilder.create()
				.grab( true, true)
				.build());
		content.setLayout(GridLayoutBuilder.create()
				.extendedMargins(8, 8, 0, 8)
				.build());
		
		// createTree reads these five titles by position, in this order: Name, Type, Properties,
		// Size, Usage.
		createTree(content , Arrays.asList("Name", "Type", "Properties", "Size", "Usage"));

		statusBar = new StatusBar(content);
	}

	@Override
	public String getDatabaseName() {
		return database;
	}

	@Override
	public String getCollectionName() {
		return collection;
	}
	
	@Override
	public Color getColor() {
		// Without a connection there is no color manager, so the tab keeps its default color.
		if(getConnection() == null) {
			return null;
		}
		// System collections are looked up under the "$System" folder and all others under
		// "$Collections".
		String folderName = MongoServerConnection.isSystemCollection(getDatabaseName(), getCollectionName())
				? "$System"
				: "$Collections";
		
		// Set the tab text color if the tab is for editing an existing index
		if(StringUtils.isBlank(this.originalIndexName)) {
			// A tab opened for a specific index adds that index name as one more path step to the
			// color lookup.
			return getConnection().getColorManager().getColor(database, folderName, collection, "Indexes");
		}else {
			return getConnection().getColorManager().getColor(database, folderName, collection, "Indexes", originalIndexName);
		}
	}
	
	private void createToolBar(Composite parent) {
		Composite toolBarContainer = new Composite(parent, SWT.NONE);
		toolBarContainer.setLayoutData(GridDataBuilder.create()
				.grab(true, false)
				.build());

		toolBarContainer.setLayout(GridLayoutBuilder.create()
				.margins(8, 5)
				.build());
		
		ToolBar toolbar = (ToolBar) ToolBarFinder.TOOL_BAR.create(toolBarContainer);
		toolbar.setLayoutData(GridDataBuilder.create()
				.grab(true, false)
				.build());

		// Refresh
		refreshItem = new ToolItem(toolbar, SWT.PUSH);
		refreshItem.setImage(IconRegistry.getImage(IconKey.Refresh));
		KeyBindings.bindToolItem(refreshItem, "Refresh", MenuAction.INDEX_REFRESH, "");
		refreshItem.addSelectionListener(new RefreshListener(this));
		
		// Separator
		new ToolItem(toolbar, SWT.SEPARATOR | SWT.VERTICAL);
		
		// Add
		addItem  = new ToolItem(toolbar, SWT.PUSH);
		addItem.setImage(IconRegistry.getImage(IconKey.Add));
		addItem.setText("Add index");
		addItem.setToolTipText("Add a new index");
		addItem.addSelectionListener(new AddIndexListener(this));

		// Drop 
		dropItem  = new ToolItem(toolbar, SWT.PUSH | SWT.NO_FOCUS);
		dropItem.setImage(IconRegistry.getImage(IconKey.Delete));
		dropItem.setText("Drop index");
		KeyBindings.bindToolItem(dropItem, "Drop the selected index", MenuAction.INDEX_DROP, "");
		// Drop, edit, details and hide start disabled; updateButtons turns them on once one index
		// is selected.
		dropItem.setEnabled(false);
		dropItem.addSelectionListener(new DropIndexListener(this));
		
		// Edit
		editItem = new ToolItem(toolbar, SWT.PUSH | SWT.NO_FOCUS);
		editItem.setImage(IconRegistry.getImage(IconKey.Edit));
		editItem.setText("Edit index");
		editItem.setEnabled(false);
		KeyBindings.bindToolItem(editItem, "Edit the selected index", MenuAction.INDEX_EDIT, "");
		editItem.addSelectionListener(new EditIndexListener(this));
		
		// View details
		detailsItem = new ToolItem(toolbar, SWT.PUSH | SWT.NO_FOCUS);
		detailsItem.setImage(IconRegistry.getImage(IconKey.ViewDetails));
		detailsItem.setText("View details");
		detailsItem.setEnabled(false);
		KeyBindings.bindToolItem(detailsItem, "View the selected index details", MenuAction.INDEX_VIEW_DETAILS, "");
		detailsItem.addSelectionListener(new ViewDetailsListener(this));
		
		// Hide
		hideItem  = new ToolItem(toolbar, SWT.CHECK);
		hideItem.setImage(IconRegistry.getImage(IconKey.HidePassword));
		hideItem.setText("Hide index");
		hideItem.setEnabled(false);
		hideItem.setToolTipText("Hide/Unhide the selected index");
		hideItem.addSelectionListener(new HideIndexListener(this));
		
		hideInfoItem  = SwtUtils.createInfoItem(toolbar,
				"A hidden index is not visible to the query planner but it is kept updated." 
				+ "\n\nGood to evaluate the impact of dropping an index without actually dropping it."  
				+ " If the impact is negative, the index can be unhidden instead of having to recreate it." 
				+ "\n\nThe support of hidden index is from MongoDB 4.4.",
				300
			);
		// The info item starts disabled and is then enabled and disabled together with the hide
		// item.
		hideInfoItem.setEnabled(false);
		
		// Copy and paste exist only when the permission allows; otherwise copyItem and pasteItem
		// remain null.
		if(PermissionChecker.isAllowed(getShell(), Feature.COPY_INDEX)) {
			// Separator
			new ToolItem(toolbar, SWT.SEPARATOR | SWT.VERTICAL);
			
			// Copy
			copyItem  = new ToolItem(toolbar, SWT.PUSH | SWT.NO_FOCUS);
			copyItem.setImage(IconRegistry.getImage(IconKey.Copy));
			copyItem.setText("Copy");
			KeyBindings.bindToolItem(copyItem, "Copy index", MenuAction.INDEX_COPY, "");
			copyItem.addSelectionListener(new CopyIndexListener(this));
			
			// Paste
			pasteItem = new ToolItem(toolbar, SWT.PUSH | SWT.NO_FOCUS);
			pasteItem.setImage(IconRegistry.getImage(IconKey.Paste));
			pasteItem.setText("Paste");
			pasteItem.setEnabled(false);
			KeyBindings.bindToolItem(pasteItem, "Paste index", MenuAction.INDEX_PASTE, "");
			pasteItem.addSelectionListener(new PasteIndexListener(this));
		}
	}

	void onIndexCreated(IndexItem indexItem, IndexDialogResult indexDialogResult, String comment) {
		
		// Acts only if an index with this name now exists on the server; otherwise this method
		// does nothing, so any saved draft survives.
		if (indexService.indexExists(connection, database, collection, indexItem.getName())) {
			// Once creation succeeds, the saved draft is cleared so the next Add does not offer to
			// resume it.
			IndexStore.getInstance().clearDraft(connection, database, collection);

			CollectionNode parent = appWindow.findCollectionNode(connection, database, collection);
			if (null != parent) {
				refreshCollectionNode(parent);
			}
			
			// When the collection node has buckets, the change is broadcast as a time-series index
			// change, and every subscribed index tab reloads through handleEvent, this one
			// included. Otherwise only this tab reloads, selecting the new index.
			if (null != parent && parent.hasBuckets()) {
				IndexEventBus.getInstance().publish(IndexTabEvent.TIMESERIES_INDEX_MODIFIED);
			} else {
				refreshIndexes(indexItem.getName());
			}
			statusBar.showMessage("Index built successfully", StatusKind.SUCCESS);

			if (null != pollTimer) {
				pollTimer.cancel();
			}
			
			// Reloads the collection in the connection after the tree node's indexes have been
			// reloaded.
			connection.refreshCollection(database, collection);
		}
	}

	/**
	 * Queries the server for the indexes, refills the tree and selects the given index.
	 * @param indexName name of the index to select
	 */
	public void refreshIndexes(String indexName) {
		// The refresh item is disabled for the duration of the call and re-enabled on every early
		// return and at the end.
		if (isDisposed())
			return;
		refreshItem.setEnabled(false);

		if (null == connection) {
			refreshItem.setEnabled(true);
			return;
		}
		if (null == database || null == collection) {
			refreshItem.setEnabled(true);
			return;
		}

		String selectedIndexName = indexName;

		// A null name falls back to the current selection. An empty string skips this fallback and
		// matches no row, so nothing is reselected by name.
		if (null == selectedIndexName && null != selectedIndex) {
			selectedIndexName = selectedIndex.getName();
		}

		// A synchronous server query on the calling thread; a null result leaves the tree
		// untouched.
		List indexes = indexService.listIndexes(connection, database, collection);

		if (SwtUtils.isDisposed(indexTree) || treeViewer == null || indexes == null) {
			refreshItem.setEnabled(true);
			return;
		}

		Number indexSize = 0;
		// The expansion is saved before setInput replaces the rows and restored right after it, so
		// expanded indexes stay open across a reload.
		IndexItem[] data = (IndexItem[]) indexes.toArray(new IndexItem[0]);
		// Save expanded elements for posible later restoration
		saveExpandedNames();
		treeViewer.setInput(data);
		restoreExpanded(data);

		// Walks the top-level rows only. It adds up each index's size and points selectedIndex at
		// the fresh item whose name matches. For example, two indexes of 4096 and 8192 bytes give
		// a summary of 2 indexes and 12288.0.
		for (TreeItem item : indexTree.getItems()) {
			IndexItem indexItem = (IndexItem) item.getData();
			indexSize = indexSize.doubleValue() + indexItem.getSize().doubleValue();
			if (indexItem.getName().equals(selectedIndexName)) {
				indexTree.setSelection(item);
				selectedIndex = indexItem;
			}
		}

		updateButtons();

		statusBar.showSummary(indexTree.getItems().length, indexSize);
		statusBar.clear();

		refreshItem.setEnabled(true);
	}

	/**
	 * Stores names rather than items because each refresh builds new IndexItem objects, and
	 * restoreExpanded matches by name.
	 */
	final void saveExpandedNames() {
		expandedNames = new ArrayList<>();
		Object[] treeObjects = treeViewer.getExpandedElements();
		for (Object o : treeObjects) {
			if (o instanceof IndexItem) {
				IndexItem index = (IndexItem) o;
				expandedNames.add(index.getName());
			}
		}
	}

	/**
	 * Example: with expandedNames ["a_1"] and a new list [_id_, a_1], only a_1 is expanded. Names
	 * missing from the new list are dropped without notice.
	 */
	private void restoreExpanded(IndexItem[] indexList) {
		if (CollectionUtils.isEmpty(expandedNames)) {
			return;
		}

		List newList = new ArrayList();
		for (IndexItem items : indexList) {
			if (expandedNames.contains(items.getName())) {
				newList.add(items);
			}

		}
		treeViewer.setExpandedElements(newList.toArray());
		treeViewer.refresh();
	}

	public void ensureConnection() {
		// Only a restored tab that still has no connection takes it from the base class and loads
		// its indexes; for any other tab this does nothing.
		if(null == connection && restoredFromState ) {
			connection = getConnection();
			loadIndexes();
		}
	}
	
	public void onAddIndex() {
		// Add stays disabled while the draft prompt and the dialog run, and is re-enabled on every
		// path except an exception.
		addItem.setEnabled(false);
		TelemetryReporter.INSTANCE.logIndexAdd();

		SwtUtils.asyncExec(() -> {
			statusBar.clear();
			
			IndexItem indexItem = new IndexItem();

			boolean continueDraft = false;
			// A draft is the spec of an index whose creation failed, saved by
			// onIndexCreationError.
			IndexItem draft = IndexStore.getInstance().getDraft(connection, database, collection);
			
			if ( null != draft ) {
				int continueAnswer = MessageDialogs.showChoice(
						getShell(),
						"Unsuccessful index creation was detected", 
						"MongoDB did not create the last index you were working on. "
								+ "Do you want to continue working on that index?",
						5,
						new String[] { "Yes, continue", "No, create new index" }, 
						0);

				// -1 means the choice dialog was dismissed without a button, so no dialog opens
				// and the draft stays stored.
				if (continueAnswer == -1) {
					addItem.setEnabled(true);
					// Do not create the index
					return;
				}
				
				// Button 0 resumes the draft and button 1 discards it; in both cases the stored
				// draft is removed.
				if (continueAnswer == 0) {
					continueDraft = true;
					indexItem = draft;
					IndexStore.getInstance().clearDraft(connection, database, collection);
				} else if(continueAnswer == 1) {
					IndexStore.getInstance().clearDraft(connection, database, collection);
				}
			}

			// The dialog needs the scanned schema; until the scan is ready, Add opens nothing.
			if (schemaLoader.isReady()) {
				IndexDialog addIndexDialog = new IndexDialog(getShell(), 
						indexItem, 
						new IndexDefinition(true, false, connection.getServerVersion(), schemaInfo, "", continueDraft),
						this::handleIndexCreated,
						null
				);
				addIndexDialog.open();
			} else if (continueDraft) {
				IndexStore.getInstance().saveDraft(draft, connection, database, collection);
			}
			
			addItem.setEnabled(true);

		});
	}

	public void onEditIndex() {
		editItem.setEnabled(false);
		// The primary key index cannot be edited, so the action stops there.
		if (IndexChecks.isPrimaryKey(selectedIndex)) {
			return;
		}

		if (null == selectedIndex) {
			return;
		}
		
		TelemetryReporter.INSTANCE.logIndexModify();

		statusBar.clear();

		SwtUtils.asyncExec(() -> {
			if (schemaLoader.isReady()) {
				// The edit dialog gets both callbacks, so it can save changes through
				// handleIndexCreated and toggle hiding through onHideIndex.
				IndexDialog editIndexDialog = new IndexDialog(getShell(), 
						selectedIndex, 
						new IndexDefinition(false, false, connection.getServerVersion(), schemaInfo, selectedIndex.getName(), false),
						this::handleIndexCreated, 
						this::onHideIndex);
				editIndexDialog.open();

			}
			editItem.setEnabled(true);
		});
	}


	public void onViewDetails() {
		detailsItem.setEnabled(false);
		TelemetryReporter.INSTANCE.logIndexOpen();
		statusBar.clear();

		if (null != selectedIndex) {
			// A details dialog with no callbacks, told whether the index type is "Clustered"; a
			// double-click in the tree opens it too.
			IndexDialog indexDetailsDialog = new IndexDialog(getShell(), 
					selectedIndex, 
					new IndexDefinition(false, true, connection.getServerVersion(), schemaInfo, selectedIndex.getName(), false, selectedIndex.getType().equals("Clustered")),
					null,
					null
			);
			indexDetailsDialog.open();
			detailsItem.setEnabled(true);
		}
	}

	final void onPasteIndex() {
		if(!PermissionChecker.checkAllowed(getShell(), Feature.COPY_INDEX)) {
			return;
		}
		
		// Hands the target collection and its current index documents to the search handler, which
		// does the actual paste.
		appWindow.getTreeView().getSearchHandler()
			.pasteCopy(new ConnectionGroup(connection,
				database, collection,
				indexService.listIndexDocuments(connection, database, collection)
			));
	}

	protected ShortcutTable createActionHandler() {

		ShortcutTable table = new ShortcutTable();

		// Edit, drop and paste are offered only outside read-only mode; copy and paste are
		// registered only when permitted.
		table.add(MenuAction.INDEX_EDIT)
				.enabledWhen(() -> !isReadOnly())
				.execute(this::onEditIndex);
		table.add(MenuAction.INDEX_DROP)
				.enabledWhen(() -> !isReadOnly())
				.execute(this::onDropIndex);
		table.add(MenuAction.INDEX_VIEW_DETAILS)
				.execute(this::onViewDetails);

		if (PermissionChecker.isAllowed(getShell(), Feature.COPY_INDEX)) {
			table.add(MenuAction.INDEX_COPY).execute(this::onCopyIndex);
			table.add(MenuAction.INDEX_PASTE).enabledWhen(() -> !isReadOnly()).execute(this::onPasteIndex);
		}

		table.add(MenuAction.INDEX_REFRESH).execute(() -> 
			{
				// With no selection the shortcut passes "", so the reload reselects nothing by
				// name.
				refreshIndexes(null != selectedIndex ? selectedIndex.getName() : "");
			}
		);

		return table;
	}

	private void createTree(Composite parent, List columnN) {
		Composite treeComp = new Composite(parent, SWT.BORDER);
		treeComp.setLayoutData(GridDataBuilder.create()
				.grab(true, true).build());
		indexTree = (Tree) ToolBarFinder.TREE.create(treeComp);

		// Tree lines are hidden on Windows only.
		if (PlatformUtils.isWindows())
			indexTree.setLinesVisible(false);

		indexTree.addSelectionListener(new TreeSelectionHandler(this));
		indexTree.addListener(SWT.MouseDown, event -> {
			// Button 3 is the right mouse button: the selection is read into selectedIndex before
			// the context menu is built.
			if (event.button == 3) {
				updateSelection();
				showContextMenu();
			}
		});

		indexTree.addListener(SWT.MouseDoubleClick, event -> {
			updateSelection();
			this.onViewDetails();
		});

		TreeColumn nameColumn = new TreeColumn(indexTree, SWT.NONE);
		nameColumn.setText((String) columnN.get(0));
		nameColumn.addSelectionListener(new NameColumnSortListener(this, nameColumn));

		TreeColumn typeColumn = new TreeColumn(indexTree, SWT.NONE);
		typeColumn.setText((String) columnN.get(1));
		typeColumn.addSelectionListener(new TypeColumnSortListener(this, typeColumn));

		TreeColumn propertyColumn = new TreeColumn(indexTree, SWT.NONE);
		propertyColumn.setText((String) columnN.get(2));
		propertyColumn.addSelectionListener(new PropertiesColumnSortListener(this, propertyColumn));

		TreeColumn sizeColumn = new TreeColumn(indexTree, SWT.NONE);
		sizeColumn.setText((String) columnN.get(3));
		sizeColumn.addSelectionListener(new SizeColumnSortListener(this, sizeColumn));

		TreeColumn usageColumn = new TreeColumn(indexTree, SWT.NONE);
		usageColumn.setText((String) columnN.get(4));
		usageColumn.addSelectionListener(new UsageColumnSortListener(this, usageColumn));

		treeViewer = new TreeViewer(indexTree);
		treeViewer.setAutoExpandLevel(0);
		treeViewer.addTreeListener(new IndexTreeListener(this));
		TreeViewerColumn nameViewerCol = new TreeViewerColumn(treeViewer, nameColumn);
		nameViewerCol.setLabelProvider(new NameLabelProvider(this));

		TreeViewerColumn typeViewerCol = new TreeViewerColumn(treeViewer, typeColumn);
		typeViewerCol.setLabelProvider(new TypeLabelProvider(this));

		TreeViewerColumn propertyViewerCol = new TreeViewerColumn(treeViewer, propertyColumn);
		propertyViewerCol.setLabelProvider(new PropertiesLabelProvider(this));

		TreeViewerColumn sizeViewerCol = new TreeViewerColumn(treeViewer, sizeColumn);
		sizeViewerCol.setLabelProvider(new SizeLabelProvider(this));

		TreeViewerColumn usageViewerCol = new TreeViewerColumn(treeViewer, usageColumn);
		ColumnViewerToolTipSupport.enableFor(usageViewerCol.getViewer());
		usageViewerCol.setLabelProvider(new UsageLabelProvider(this));

		// Equal weights, so the five columns share the width evenly.
		columnLayout.setColumnData(nameColumn, new ColumnWeightData(30));
		columnLayout.setColumnData(typeColumn, new ColumnWeightData(30));
		columnLayout.setColumnData(propertyColumn, new ColumnWeightData(30));
		columnLayout.setColumnData(sizeColumn, new ColumnWeightData(30));
		columnLayout.setColumnData(usageColumn, new ColumnWeightData(30));

		treeComp.setLayout(columnLayout);

		treeViewer.setContentProvider(new IndexContentProvider());
		
		// The comparator gets all five columns; sortByColumn only changes the tree's sort column
		// and direction and then refreshes.
		treeViewer.setComparator(new IndexComparator(this,
				nameColumn,
				typeColumn,
				propertyColumn,
				sizeColumn,
				usageColumn));
		
		ShortcutBinder.bind(indexTree, createActionHandler());
	}

	public void sortByColumn(TreeColumn col) {
		// A new column sorts ascending, and a repeat click flips the direction: clicking Size
		// twice gives UP, then DOWN.
		if (indexTree.getSortColumn() != col) {
			indexTree.setSortColumn(col);
			indexTree.setSortDirection(SWT.UP);
		} else {
			if (indexTree.getSortDirection() == SWT.UP)
				indexTree.setSortDirection(SWT.DOWN);
			else
				indexTree.setSortDirection(SWT.UP);
		}

		treeViewer.refresh();
	}

	/**
	 * The sampling percent comes from the global settings (connections keep none of their own).
	 * The result arrives in schemaScanDone.
	 */
	public void scanSchema(String database, String collection) {
		int schemaSamplingPercent = AiSettingsChecker.getInstance().getSchemaSamplingPercent();
		schemaLoader.scan(connection, database, collection, schemaSamplingPercent, false, this, SAMPLE_SIZE);
	}

	/**
	 * Only an exact single selection changes selectedIndex, and a child row resolves to its parent
	 * index. With no rows or several rows selected, the previous selectedIndex stays.
	 */
	final void updateSelection() {

		if (indexTree.getSelection().length == 1) {
			TreeItem treeItem = indexTree.getSelection()[0];
			if (null == treeItem.getParentItem()) {
				selectedIndex = (IndexItem) treeItem.getData();
			} else if (null != treeItem.getParentItem()) {
				selectedIndex = (IndexItem) treeItem.getParentItem().getData();
			}
		}

		// Buttons are recomputed only when some index is known.
		if (null != selectedIndex) {
			updateButtons();
		}
	}

	@Override
	public void schemaScanDone(DocumentAttribute schema, boolean timeout) {
		// The scan can finish after the tab is closed; the schema is then ignored.
		if (isDisposed())
			return;
		// The schema is installed on the display thread, after the all-fields node is added to it.
		getDisplay().asyncExec(() -> {
			schema.addChild(new DocumentNode(ALL_FIELDS_KEY, FieldType.ALL_TEXT_FIELDS));
			this.schemaInfo = schema;
		});
	}
	
	/**
	 * Example: with the primary key selected and the tab writable, Add and View details are
	 * enabled, while Drop, Edit, Hide and Copy are disabled. Hide also needs server support for
	 * hidden indexes. The hide check mirrors whether the selected index is hidden.
	 */
	private void updateButtons() {
		boolean hasSelection = hasSingleSelection();
		boolean isReadOnly = isReadOnly();
		boolean isPrimaryKeyIndex = hasSelection && IndexChecks.isPrimaryKey(selectedIndex);
		boolean enableExceptPrimaryKeyIndex = hasSelection && !isPrimaryKeyIndex && !isReadOnly; 

		addItem.setEnabled(!isReadOnly);
		dropItem.setEnabled(enableExceptPrimaryKeyIndex);
		detailsItem.setEnabled(hasSelection);
		dropItem.setEnabled(enableExceptPrimaryKeyIndex);
		editItem.setEnabled(enableExceptPrimaryKeyIndex);
		boolean hideEnabled = enableExceptPrimaryKeyIndex && hiddenIndexSupported;
		hideItem.setEnabled(hideEnabled);
		hideInfoItem.setEnabled(hideEnabled);
		
		hideItem.setSelection(hasSelection && selectedIndex.getSpec().isHidden());
		
		if(!SwtUtils.isDisposed(copyItem)) {
			copyItem.setEnabled(hasSelection && !isPrimaryKeyIndex);
		}	
		updateHiddenSupportState();
	}
	
	private boolean hasSingleSelection() {
		// Needs exactly one selected row in the tree and a known index.
		return indexTree.getSelection().length == 1  && selectedIndex != null;
	}

	public void onDropIndex() {
		dropItem.setEnabled(false);
		TelemetryReporter.INSTANCE.logIndexDrop();
		
		if (selectedIndex == null)
			return;
		
		statusBar.clear();

		SwtUtils.asyncExec(() -> {
			// Button 0 is Drop. Any other answer, including a dismissed dialog, re-enables the
			// item and stops.
			int buttonId = MessageDialogs.showChoice(
					parentWindow.getShell(), 
					"Drop Index", 
					"Drop index " + selectedIndex.getName() + " ?" + 
				"\n\nThis operation cannot be undone.", 
				3, new String[] { 
						"&Drop Index", 
						"&Cancel" 
				}, 0);

			if (buttonId != 0) {
				dropItem.setEnabled(true);
				return;
			}
			
			// Clears the child rows of the row being dropped right away, while the row itself
			// stays. The drop then runs as an async task, with DropIndexCallback receiving its
			// result.
			for (TreeItem item : indexTree.getItems()) {
				IndexItem data = (IndexItem) item.getData();
				if (data.equals(selectedIndex)) {
					item.removeAll();
					indexTree.redraw();
				}
			}
			
			AsyncRunner.run(
					new DropIndexTask(this),
					null,
					new DropIndexCallback(this));
		});
	}

	/**
	 * A closed tab ignores the error. Otherwise the tree node's indexes are reloaded and the
	 * failed spec is saved as a draft, so the next Add offers to resume it before the error is
	 * shown.
	 */
	void onIndexCreationError(Throwable t, IndexItem idx) {
		if (isDisposed())
			return;

		CollectionNode parent = appWindow.findCollectionNode(connection, database, collection);
		refreshCollectionNode(parent);
		IndexStore.getInstance().saveDraft(idx, connection, database, collection);
		MessageDialogs.showException(getShell(), "Index creation error", t);

	}

	/** Reads the indexes of the tree's collection node again. */
	private static void refreshCollectionNode(CollectionNode node) {
		// Does nothing for a null node or a node without a connection; load failures are only
		// logged as warnings.
		if (node != null && node.getConnection() != null) {
			node.getConnection().loadIndexes(node.getDatabaseName(), node.getName(), true, e -> Logger.warn(e));
		}
	}

	private void handleIndexCreated(IndexEvent indexEvent) {
		IndexItem indexItem = indexEvent.getIndex();
		String comment = indexEvent.getComment();
		boolean startup = indexEvent.isStartup();
		
		if (null == indexItem)
			return;

		// The keys JSON becomes the key document, and the same document also supplies the default
		// name when the options carry none.
		Document indexDoc = JsonDocumentReader.parse(indexItem.getSpec().getKeysJson());

		IndexOptions indexOptions = null;
		try {
			indexOptions = indexItem.getSpec().toIndexOptions();
		} catch (InvalidCollationStrengthException e) {
			MessageDialogs.showException(getShell(), "Index creation error", e);
			return;
		}

		if (null != indexOptions && null == indexOptions.getName()) {
			indexOptions.name(DocumentUtils.defaultIndexName(indexDoc));
		}

		String indexName = indexOptions.getName();

		// Creation runs as an async task, and CreateIndexCallback gets the index item, final name,
		// startup flag and comment.
		AsyncRunner.run(new CreateIndexTask(indexService, connection, database, collection, startup, comment, indexName, indexDoc, indexOptions),
				null,
				new CreateIndexCallback(this, indexItem, indexName, startup, comment));
	}

	final void onCopyIndex() {
		if(!PermissionChecker.checkAllowed(getShell(), Feature.COPY_INDEX)) {
			return;
		}
		
		// The primary key index cannot be copied.
		if (IndexChecks.isPrimaryKey(selectedIndex)) {
			return;
		}
		
		appWindow.getTreeView().getSearchHandler()
			.pasteItem(new ConnectionIdentity(connection, database, collection, selectedIndex.getName()));
		
		// Broadcast so that every open index tab re-evaluates its paste item.
		IndexEventBus.getInstance().publish(IndexTabEvent.INDEX_COPIED);
	}
	
	private void onHideIndex(IndexItem existingIndex) {
		hideItem.setEnabled(false);
		if (null == existingIndex)
			return;
		
		// The target state is the opposite of the index's current hidden flag, so the same call
		// both hides and unhides.
		boolean hidden = !existingIndex.getSpec().isHidden();

		if (hidden) {
			TelemetryReporter.INSTANCE.logIndexHide();
		} else {
			TelemetryReporter.INSTANCE.logIndexUnHide();
		}
		
		// The toggle runs as an async task, and HideIndexCallback receives the index that was
		// toggled.
		AsyncRunner.run(new HideIndexTask(this, existingIndex, hidden),
				null,
				new HideIndexCallback(this, existingIndex));
	}
	
	private void showContextMenu() {
		setFocus();
		// Disposing the shared static menu first keeps only one popup alive across all tabs.
		if (!SwtUtils.isDisposed(contextMenu)) {
			contextMenu.dispose();
		}
		contextMenu = createContextMenu();
	}

	public Menu createContextMenu() {
		// The menu is installed on the tree, disposed with it, filled by IndexMenuListener and
		// shown at once.
		final Menu treeMenu = new Menu(indexTree.getShell(), SWT.POP_UP);

		indexTree.addDisposeListener(event -> treeMenu.dispose());
		indexTree.setMenu(treeMenu);

		treeMenu.addMenuListener(new IndexMenuListener(this,
				treeMenu
			)
		);

		treeMenu.setVisible(true);
		return treeMenu;
	}

	static void disposeMenuItems(Menu treeMenu) {
		// Disposes every item of the menu; a disposed menu is left alone.
		if (!SwtUtils.isDisposed(treeMenu)) {
			MenuItem[] menuItems = treeMenu.getItems();
			for (MenuItem menuItem : menuItems) {
				menuItem.dispose();
			}
		}
	}

	final ActionMenuItem createMenuItem(final Menu parent, final String menuName, final Runnable action) {
		// Wraps the runnable so that selecting the item runs it, ignoring the event.
		return ActionMenuItem.create(menuName, parent, event -> action.run());
	}

	public boolean isDirty() {
		// The tab holds no unsaved edits, because each change is sent to the server as it is made.
		return false;
	}
	
	@Override
	public void dispose() {
		// Unsubscribes before the base dispose, so the bus stops calling into a tab whose widgets
		// are going away.
		IndexEventBus.getInstance().unsubscribe(eventHandler);
		super.dispose();
	}

	public StatusBar getStatusBar() {
		return statusBar;
	}

	/** Lists the indexes once the tab is built, selecting the one it was opened for. */
	void createPartControl() {
		init();
		refreshIndexes(originalIndexName);
	}

	/** Registers the tab's state with the session. */
	void init() {
		registerRestorable();
	}

	/** Hides the selected index, or unhides it. */
	void onHideSelected() {
		onHideIndex(selectedIndex);
	}

	/** Explains why the hide action is off when the server has no hidden indexes. */
	private void updateHiddenSupportState() {
		if (!SwtUtils.isDisposed(hideItem)) {
			hideItem.setToolTipText(hiddenIndexSupported ? "Hide/Unhide the selected index"
					: "Hidden indexes need MongoDB 4.4 or newer");
		}
	}

	/** Opens a tab on the indexes of a collection, selecting the named index (none for null). */
	public static IndexManagerTab open(Composite parent, MongoServerConnection connection, String database, String collection, String indexName) {
		return create(parent, connection, database, collection, indexName);
	}

	/** Lists the indexes again, keeping the selection. */
	public void reload() {
		refreshIndexes(null);
	}

	/** Selects the named index. */
	public void selectIndex(String indexName) {
		refreshIndexes(indexName);
	}

	/** Shows the indexes without the actions that change them. */
	public void enterReadOnlyMode() {
		setReadOnly(true);
		updateButtons();
	}

	public void enterEditMode() {
		// Leaves read-only mode; updateButtons then enables the change actions allowed by the
		// current selection.
		setReadOnly(false);
		updateButtons();
	}

	public void openHelp() {
		// Sets the tab's tooltip from the styled connection, database and collection labels.
		CTabUtils.setTabTooltip(getTabItem(), TabType.INDEX_MANAGER,
				StyledLabels.styledLabel(getConnection(), database),
				StyledLabels.styledValue(getConnection(), database, collection));
	}

	 @Override
	 public void notifyAncestors() {
		 // Only the selected tab relays out its ancestors and moves the navigator to its
		 // collection.
		 if (!isTabSelected()) {
			 return;
		 }
		 RelayoutTarget.super.notifyAncestors();
		 WorkspaceNavigator.selectTargetByConnection(appWindow,
				getConnection(),
				getDatabaseName(),
				getCollectionName());
	 }
	 
		public final ChatTranscript saveState() {
			// The keys must match those read by the restore constructor. A null original name is
			// stored as "", and the selected index falls back to it.
			ChatTranscript state = new ChatTranscript();
			saveBaseState(state);

			String idxName = null != originalIndexName ? originalIndexName : "";
			
			state.put("database", database);
			state.put("collection", collection);
			state.put("originalIndexName", idxName);
			state.put("selectedIndex", null != selectedIndex ? selectedIndex.getName() : idxName);
			state.put("expandedElements", null != expandedNames ? expandedNames : Collections.emptyList());
			// Stored as a Boolean, because the restore constructor unboxes it.
			state.put("isTimeSeriesCollection", timeSeriesCollection);
			saveChildState(state);
			return state;
		}

		private void saveChildState(ChatTranscript state) {
			state.addChild(collectionView);
		}
		
		@Override
		public CompositeBase getState() {
			// Each call builds a fresh snapshot through saveState.
			return saveState();
		}
	 
}
