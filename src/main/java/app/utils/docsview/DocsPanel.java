package app.utils.docsview;

import com.google.common.base.Strings;
import com.mongodb.client.result.UpdateResult;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.NumberFormat;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TimerTask;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import org.apache.commons.lang3.text.StrBuilder;
import org.apache.commons.math3.util.Pair;
import org.bson.Document;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.pmw.tinylog.Logger;

import t3.eldanex.gui.markers.ViewMarker;
import t3.history.async.AsyncTasks;
import t3.history.helpers.HistoryHelper;
import t3.history.model.HistoryEntry;
import t3.history.model.HistoryItem;
import t3.history.model.HistoryOperation;
import t3.history.model.HistoryRecord;
import t3.history.model.HistoryRecordBuilder;
import t3.history.model.HistoryRecorder;
import utils.docsview.tableview.DocsTableColumn;
import utils.docsview.tableview.TableSelection;
import t3.history.model.QueryScope;
import app.utils.BackgroundTask;
import app.utils.ClipboardUtil;
import app.utils.HistoryEntryProvider;
import app.utils.ElementCallback;
import app.utils.DbRefParts;
import app.utils.DocumentQueryResult;
import app.utils.EnumLookup;
import app.utils.ErrorText;
import app.utils.Feature;
import app.utils.FileTypeFilter;
import app.utils.JsonText;
import app.utils.Percent;
import app.utils.PermissionChecker;
import app.utils.PlatformUtils;
import app.utils.DocumentMessages;
import app.utils.ProgressFormatter;
import app.utils.RelayoutTarget;
import app.utils.BlobMode;
import app.utils.DocsOptions;
import t3.utils.componentids.ComponentIds;
import app.utils.connman.MongoServerConnection;
import app.utils.connman.ConnectionSettings;
import app.utils.connman.ConnectionUtils;
import t3.utils.connman.version.ServerVersion;
import app.utils.hex.JsonDocumentReader;
import app.utils.hex.MongoConverter;
import t3.utils.mongo.json.parse.ProjectionParser;
import t3.utils.conversion.transfer.ClipboardImports;
import t3.utils.conversion.transfer.TransferRunner;
import t3.utils.conversion.transfer.sink.clipboard.ClipboardSink;
import t3.utils.conversion.transfer.sink.format.JsonSinkFormat;
import t3.utils.conversion.transfer.source.ListSource;
import t3.utils.conversion.transfer.task.TransferTask;
import t3.utils.docsview.dialogs.AddColumnDialog;
import t3.utils.docsview.edit.EditValueDialog;
import t3.utils.docsview.dialogs.InsertDocumentDialog;
import t3.utils.docsview.dialogs.QueryDialog;
import t3.utils.docsview.dialogs.QueryFocus;
import t3.utils.document.DocumentAttribute;
import t3.utils.document.DocumentContainer;
import t3.utils.document.DocumentElement;
import t3.utils.document.DocumentNode;
import t3.utils.document.FieldType;
import t3.utils.document.MessageNode;
import t3.utils.conversion.transfer.ClipboardContent;
import t3.utils.export.ExportFormat;
import t3.utils.export.ExportIdPolicy;
import t3.utils.export.ExportJsonMode;
import t3.utils.conversion.transfer.JsonFormatOptions;
import t3.utils.gui.CountLabel;
import t3.utils.gui.ElapsedTimeLabel;
import t3.utils.gui.LayoutFactory;
import t3.utils.gui.SearchBar;
import t3.utils.gui.connection.DetailsDialog;
import t3.utils.gui.connection.MessageDialogIcon;
import t3.utils.gui.connection.ErrorDescriptor;
import t3.utils.gui.connection.MessageDialogs;
import t3.utils.gui.connection.ErrorContext;
import t3.utils.gui.panels.NotificationStyle;
import t3.utils.gui.dialogs.notifications.MessageSeverity;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.gui.icons.LightIconTheme;
import t3.utils.jobs.JobRunner;
import t3.utils.jobs.ProgressJob;
import t3.utils.jobs.ProgressPlacement;
import t3.utils.json.ChildDialog;
import t3.utils.json.ChildWindow;
import t3.utils.conversion.ConversionException;
import t3.utils.keys.KeyBindingBuilder;
import t3.utils.keys.KeyBindings;
import t3.utils.keys.KeyListeners;
import t3.utils.actions.MenuAction;
import t3.utils.query.state.FindQueryState;
import t3.utils.query.state.QueryState;
import t3.utils.settings.AiSettingsChecker;
import t3.utils.settings.AiSettingsListener;
import t3.utils.settings.ViewModel;
import t3.utils.settings.view.AiViewType;
import t3.utils.state.CompositeBase;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.tabs.TabContent;
import t3.utils.swt.OpenFileDialog;
import t3.utils.swt.SaveFileDialog;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.ToolBarFinder;
import t3.utils.swt.tabs.ConnectionInfo;
import t3.utils.swt.tabs.TabItem;
import t3.utils.logging.TelemetryReporter;
import t3.utils.time.TimerScheduler;
import t3.utils.verify.NumericVerifyListener;

/**
 * Abstract base for result panels. viewPane is never assigned in this class, so a subclass has to
 * create it, and call createControls and buildBottomBar, before paging, status or display methods
 * run. Many of those methods use viewPane, infoLabel, progressPanel and bottomPanel without a null
 * check.
 */
public abstract class DocsPanel extends ConnectionInfo
  implements RelayoutTarget, ReadOnlyStatus, CommandHandler, DocumentsViewCallback, HistoryEntryProvider, JobTask {
  /**
   * The application context the panel was opened from (the program's MongoApp); the panel itself
   * does not use it, subclasses may.
   */
  protected final Object host;
  /**
   * Target database and collection names. They are public and can be written directly, but only
   * setDatabase and setCollection also refresh the tab title.
   */
  public String database;
  public String collection;
  /**
   * Result of the last applied query, or null. isLastPage, isCursorOpen, getFetchedCount,
   * isAvailable and the masking check read it, and notifyQueryDone closes it.
   */
  protected DocumentQueryResult resultSet = null;

  protected Composite pagingPanel;
  protected ToolBar pagingToolBar;
  protected List<ToolItem> pagingToolItems;
  protected ToolItem firstPageItem;
  protected ToolItem prevPageItem;
  protected ToolItem nextPageItem;
  protected Combo pageSizeCombo;
  protected Label statusLabel;
  protected Composite leftPanel;
  protected Composite rightPanel;
  protected Combo viewTypeCombo;
  protected ToolItem viewOptionsItem;
  protected ToolBar viewOptionsToolBar;
  /**
   * Documents per page, taken from the global settings when the panel is built. applyPageSizeText
   * keeps it at 1 or more, while setPageSize stores the given value as is.
   */
  public int pageSize = AiSettingsChecker.getInstance().getPageSize();
  protected Label pageSizeLeftLabel;
  protected Label pageSizeRightLabel;

  protected Label infoLabel;
  protected ElapsedTimeLabel elapsedTimer;
  /**
   * Countdown task registered through setTimer. clearStatus, onQueryError and the dispose listener
   * added by setTimer all cancel it.
   */
  protected TimerTask timerTask;
  /**
   * Duration stored by setQueryDuration for callers to read back; updateQueryDuration takes its
   * duration from the result instead.
   */
  protected Duration queryDuration;
  /**
   * Time of the previous query. When it is set, updateQueryDuration passes it to the elapsed-time
   * label as the previous time before recording the new duration.
   */
  protected LocalDateTime queryTime;

  protected Composite progressPanel;
  /**
   * Null while no status is shown. It is disposed and rebuilt rather than restyled, because SWT
   * fixes the INDETERMINATE style when a ProgressBar is constructed.
   */
  protected ProgressBar progressBar = null;
  protected ToolBar progressToolBar;
  protected Composite bottomPanel;
  protected CountLabel countLabel;
  protected DocsView viewPane;
  protected Label fieldBarLabel;

  /**
   * Gets the connection supplier as a method reference, so each lookup reads the panel's
   * connection at that moment rather than the one present at construction.
   */
  private final InlineMessageManager messageManager = new InlineMessageManager(this::getConnection);
  protected final DocsController controller;
  private final TransferRunner transferRunner;
  protected ProgressJob exportJob = null;
  /**
   * Request whose callbacks are still wanted. Count, query and fetch results are compared against
   * it, and those that no longer match are discarded. Being volatile, a write on one thread is
   * visible to reads on any other.
   */
  private volatile RequestHandle currentRequest = null;
  /**
   * Query state of the most recent request cleared while enableUi was true. setCurrentRequest
   * keeps it so getSearchState still answers after the request has ended.
   */
  protected QueryState lastQuery = null;
  protected JobRunner jobRunner = null;

  /**
   * Settings keys whose change makes the constructor's settings listener reload the colours of the
   * tree and table views.
   */
  private static final List<String> viewPreferenceKeys = Arrays.asList(
    "showTypeIconsTableView",
    "showTypeIconsTreeView",
    "showTypeColorsTableView",
    "showTypeColorsTreeView",
    "tableViewColorDefinitions",
    "treeViewColorDefinitions",
    "editorColorDefinitions"
  );

  /**
   * Static, so all panels share the remembered reference targets (database and collection per
   * field path) used by followReference and openDocument.
   */
  protected static final RefTargetSettings referenceResolver = new RefTargetSettings();

  protected Image blankIcon = null;
  protected Image copyIcon = null;
  protected Image duplicateIcon = null;
  protected Image pasteIcon = null;
  protected Image cancelIcon = null;

  /**
   * Set by callers right after startStatus, which resets it to false; clearStatus also resets it.
   * On dispose, the current request is cancelled only while this flag is true.
   */
  protected boolean statusPending = false;
  /**
   * Set alongside statusPending by count, refresh and fetch operations; clearStatus resets it.
   */
  protected boolean countPending = false;
  /**
   * True from startStatus until clearStatus. While it is set, isBusy refuses new operations with a
   * dialog, switchView returns false, context menus skip the view's features, and updateProgress
   * accepts progress events.
   */
  protected boolean busy = false;
  /**
   * True once a page or an empty-result message has been shown. clearStatus blanks the info label
   * only while this is false, so a result summary survives the end of the status.
   */
  protected boolean resultShown = false;
  /**
   * When false, the request being cleared is not kept as lastQuery. setCurrentRequest sets it back
   * to true on every clear, so each operation that wants to skip history has to set it again.
   */
  protected boolean enableUi = true;
  /**
   * Background thread that shows a delayed status after 500 ms. It is interrupted when a newer
   * status starts or the status is cleared.
   */
  protected Thread statusThread = null;
  /**
   * Bumped by startStatus and by clearStatus. A delayed presentStatus runs only while its token
   * still equals this value, so a status cleared or replaced within 500 ms never appears.
   */
  protected int statusSequence = 0;
  protected String statusText = "";
  protected FocusAdapter focusListener = new FocusRefreshListener(this);
  SelectionPanel viewMenu;
  private final DocumentContextMenuBuilder menuHelper = new DocumentContextMenuBuilder(this);
  private final DocumentRemover pageActions = new DocumentRemover(this);
  protected DocsOptions jsonFormatter;
  /**
   * Cache of fetched result documents together with their total count. displayPage slices pages
   * from it, and showPage asks it whether a range is already present before requesting data.
   */
  protected PageCache addedDocuments = new PageCache();
  /**
   * Documents the user inserted onto the current page. They are left out of countOnPage and of the
   * numbering, and showPage warns before leaving the page while the list is not empty.
   */
  protected List<DocumentAttribute> documentsAddedOnPage = new ArrayList<>();
  /**
   * Zero-based index, within the whole result, of the first document on the shown page.
   */
  protected int pageOffset = 0;
  /**
   * When true, applyResultSet restores the view's saved state after showing a new result.
   */
  private boolean persistViewType = true;
  private ProgressFormatter durationFormatter = new ProgressFormatter();
  private ToolItem findItem;
  protected ToolItem lockItem = null;
  /**
   * Tool items that onReadOnlyChanged and applyReadOnlyMode disable while read-only and enable
   * otherwise.
   */
  private final List<ToolItem> readOnlyItems = new ArrayList<>();
  /**
   * Child windows keyed by the document they show. They are reparented when the tab is selected,
   * disposed with the panel, and counted by findSingleOpenChild.
   */
  protected final Map<DocumentAttribute, ChildWindow> tableViewers = new HashMap<>();
  /**
   * JSON viewer dialogs, one per document. viewDocument adds an entry and the dialog's close
   * callback removes it, so a second request for the same document activates the open shell
   * instead of creating another.
   */
  protected final Map<DocumentAttribute, ChildDialog> treeViewers = new HashMap<>();
  /**
   * Set by updateReadOnlyState when the current find query is read-only, and ORed into isReadOnly.
   */
  private boolean readOnlyOverride = false;
  private final DocumentJsonEditorLauncher jsonEditorHelper = new DocumentJsonEditorLauncher(this);
  private final List<Runnable> refreshListeners = new ArrayList<>();
  /**
   * Reset before each submitted document. The first failing insert callback sets it, so inserting
   * an array of documents shows only one error dialog and reopens the input dialog only once.
   */
  private boolean insertFailed;
  /**
   * Guards bindTabItem so the tab-folder selection listener is added at most once per panel.
   */
  private boolean clipboardListenerAdded = false;

  /**
   * Uses a MongoConverter as the formatter for _id values, reference values and default values.
   */
  protected DocsPanel(Composite parent, int style, Object host) {
    this(parent, style, host, new MongoConverter());
  }

  /**
   * Base is built with a null third argument. The settings listener registered here is removed
   * again by disposeListeners, so no settings callback reaches a disposed panel.
   */
  protected DocsPanel(Composite parent, int style, Object host, DocsOptions jsonFormatter) {
    super(parent, style, null);
    this.cancelIcon = IconRegistry.getImage(IconKey.Cancel);
    this.host = host;
    this.jsonFormatter = jsonFormatter;
    this.controller = new DocsController(this);
    this.transferRunner = new TransferRunner();
    // Any key in viewPreferenceKeys triggers a full colour reload of tree and table; the else
    // branch only refreshes the options-menu labels.
    AiSettingsListener settingsListener = changedSettings -> {
      if (viewPreferenceKeys.stream().anyMatch(changedSettings::contains)) {
        reloadTableAndTreeView();
      } else if (changedSettings.contains("editorColorDefinitions")) {
        reloadEditorColors();
      }
    };
    AiSettingsChecker settings = AiSettingsChecker.getInstance();
    settings.addListener(settingsListener);

    addDisposeListener(event -> disposeListeners(settings, settingsListener));
  }

  /**
   * Pushes the current tree and table colour definitions from the ViewModel into both views and
   * repaints them, then refreshes the options-menu labels. It returns early when viewPane is not
   * yet created or already disposed, because settings events can arrive at any time.
   */
  private void reloadTableAndTreeView() {
    if (!isViewAvailable()) {
      return;
    }
    ViewModel colors = ViewModel.getInstance();
    this.viewPane.getTreeView().setColorDefinitions(colors.getTreeViewColors().getDefinitions());
    this.viewPane.getTableView().setColorDefinitions(colors.getTableViewColors().getDefinitions());
    this.viewPane.getTreeView().refreshColors();
    this.viewPane.getTableView().refreshColors();
    refreshSelectionPanel();
  }

  /**
   * Has the same availability guard as reloadTableAndTreeView, but only refreshes the options-menu
   * labels.
   */
  private void reloadEditorColors() {
    if (!isViewAvailable()) {
      return;
    }
    refreshSelectionPanel();
  }

  private boolean isViewAvailable() {
    return this.viewPane != null && !this.viewPane.isDisposed();
  }

  /**
   * Dispose-time cleanup in this order: dispose every child table window and JSON dialog shell,
   * remove the settings listener, unregister from the job runner, close an open cursor through
   * clearResults, and cancel the current request only while its status is pending.
   */
  private void disposeListeners(AiSettingsChecker settings, AiSettingsListener settingsListener) {
    for (ChildWindow window : this.tableViewers.values()) {
      window.getShell().dispose();
    }
    for (ChildDialog dialog : this.treeViewers.values()) {
      dialog.getShell().dispose();
    }
    settings.removeListener(settingsListener);
    if (this.jobRunner != null) {
      this.jobRunner.unregister(this);
    }
    // clearResults empties the page cache and the added-documents list, then closes the result set
    // through notifyQueryDone.
    if (isCursorOpen()) {
      clearResults();
    }
    if (getCurrentRequest() != null && this.statusPending) {
      getCurrentRequest().cancel();
    }
  }

  /**
   * Listens for selection of the given tab in its folder; when that tab becomes selected, the
   * panel's JSON dialogs and table windows are reparented to the folder's shell. Nothing is hooked
   * on Ubuntu Wayland, for a null tab, or when a listener was already added.
   */
  public void bindTabItem(TabItem tab) {
    if (PlatformUtils.isLinux() && PlatformUtils.isUbuntuWayland()) {
      return;
    }
    if (tab == null) {
      return;
    }
    if (clipboardListenerAdded) {
      return;
    }
    tab.getParent().addListener(SWT.Selection, event -> {
      // The listener sits on the whole folder, so selections of other tabs, or events after this
      // tab is disposed, are ignored.
      if (event.item != tab || tab.isDisposed()) {
        return;
      }
      Shell shell = tab.getParent().getShell();
      if (PlatformUtils.isLinux()) {
        SwtUtils.restoreFocus(shell);
      }
      for (final ChildDialog dialog : treeViewers.values()) {
        dialog.reparent(shell);
      }
      for (final ChildWindow window : tableViewers.values()) {
        window.reparent(shell);
      }
      // On Linux, focus is restored to the shell first, and after reparenting a WindowDisposeTask
      // is queued for each child window.
      if (PlatformUtils.isLinux()) {
        asyncExecWindows();
      }
    });
    clipboardListenerAdded = true;
  }

  /**
   * Posts a WindowDisposeTask for every JSON dialog and table window to the display's async queue,
   * so each runs after the current selection event has been handled.
   */
  private void asyncExecWindows() {
    Consumer<Window> consumer = (Window window) -> window.getShell().getDisplay()
      .asyncExec(new WindowDisposeTask(this, window));
    treeViewers.values().forEach(consumer);
    tableViewers.values().forEach(consumer);
  }

  /**
   * Read-only when any single condition holds: the base class says so, the connection's settings
   * force a lock, a read-only query override is active, or MaskingHelpers.isConnected is true for
   * the connection.
   */
  @Override
  public boolean isReadOnly() {
    return super.isReadOnly() || isConnectionReadOnly() ||
      this.readOnlyOverride || MaskingHelpers.isConnected(getConnection());
  }

  /** The connection is locked read-only and cannot be unlocked from the view. */
  private boolean isConnectionReadOnly() {
    return getConnection() != null && getConnection().getSettings().isForceLock();
  }

  /** Shows the collection the view works on as the title of its tab. */
  protected void refreshTitle() {
    final TabItem item = getTabItem();
    // Skipped when no live tab is bound or the collection is unset, so a null name never replaces
    // the tab text.
    if (!SwtUtils.isNullOrDisposed(item) && this.collection != null) {
      item.setText(this.collection);
    }
  }

  /** True while masking hides values of the shown documents; copy and export are then off. */
  @Override
  public boolean isAvailable() {
    return this.resultSet != null && this.resultSet.isMasked();
  }

  @Override
  public HistoryEntry buildHistoryEntry() {
    // The entry records the current time, the database and collection target, and the connection's
    // name, type and details, all taken through HistoryHelper.
    HistoryEntry entry = new HistoryEntry();
    entry.setTime(HistoryHelper.currentTime());
    entry.setTarget(HistoryHelper.targetOf(getConnection(), getDatabase(), getCollection()));
    entry.setConnectionName(HistoryHelper.connectionNameOf(getConnection()));
    entry.setConnectionType(HistoryHelper.connectionTypeOf(getConnection()));
    entry.setConnectionDetails(HistoryHelper.connectionDetailsOf(getConnection()));
    return entry;
  }

  @Override
  public CompositeBase getState() {
    // No composite state is kept for this panel, so callers get null.
    return null;
  }

  public boolean isReadOnlyOverride() {
    return this.readOnlyOverride;
  }

  public void setReadOnlyOverride(boolean readOnlyOverride) {
    this.readOnlyOverride = readOnlyOverride;
  }

  /**
   * Only find queries are inspected; for any other query state, or none, the override keeps its
   * previous value. When the override turns on, the lock item is synced at once, while turning it
   * off leaves the item as it is until the next sync.
   */
  public void updateReadOnlyState() throws ConversionException {
    var state = getSearchState();
    if (state instanceof FindQueryState) {
      var findState = (FindQueryState) state;
      if (QueryChecks.isReadOnlyQuery(findState.getCommand())) {
        setReadOnlyOverride(true);
        syncReadOnlyItem();
      } else {
        setReadOnlyOverride(false);
      }
    }
  }

  public void showReadOnlyWarning() {
    ReadOnlyLockMessages.showNotice(getShell(), ReadOnlyLockMessages.readOnlyByDefaultNotice);
  }

  public void showEditWarning() {
    ReadOnlyLockMessages.showNotice(getShell(), ReadOnlyLockMessages.piiMaskingNotice);
  }

  /**
   * Does nothing unless the read-only lock feature is licensed. The warning needs a non-silent
   * change, a connection whose settings are read-only, and a panel that is read-only before the
   * new mode is applied.
   */
  protected void onReadOnlyChanged(final ReadOnlyMode mode, final NotificationMode options) {
    if (!PermissionChecker.hasFeature(Feature.READ_ONLY_LOCK)) {
      return;
    }

    // Warn when a modification is started while read-only mode is on.
    final boolean showWarning = !options.isSilent()
        && getConnection() != null
        && getConnection().getSettings().isReadOnly()
        && isReadOnly();
    if (showWarning) {
      showReadOnlyWarning();
    }

    // Applied after the warning check, so that check saw the state before the change. Afterwards
    // the lock item and every registered read-only item follow the new isReadOnly value, which
    // also includes the forced lock, the override and masking.
    setReadOnly(mode.isReadOnly());
    syncReadOnlyItem();
    readOnlyItems.forEach(item -> SwtUtils.setEnabled(item, !isReadOnly()));
  }

  /**
   * Copies isReadOnly into the lock check item and updates its icon and tooltip; does nothing when
   * the item was never created or is disposed.
   */
  final void syncReadOnlyItem() {
    if (!SwtUtils.isNullOrDisposed(lockItem)) {
      lockItem.setSelection(isReadOnly());
      updateLockItemImage();
    }
  }

  /**
   * Updates only the toolbar to the given mode: the lock item and the registered items follow
   * mode.isReadOnly, but the panel's own read-only flag is not changed, unlike in
   * onReadOnlyChanged.
   */
  protected void applyReadOnlyMode(final ReadOnlyMode mode) {
    if (!SwtUtils.isNullOrDisposed(lockItem)) {
      lockItem.setSelection(mode.isReadOnly());
      updateLockItemImage();
    }
    readOnlyItems.forEach(item -> {
      if (!SwtUtils.isNullOrDisposed(item)) {
        SwtUtils.setEnabled(item, !mode.isReadOnly());
      }
    });
  }

  /**
   * Items added here are enabled or disabled by later read-only changes; nothing removes them, and
   * disposed items are skipped by applyReadOnlyMode.
   */
  protected void registerReadOnlyItems(ToolItem... items) {
    for (ToolItem item : items) {
      readOnlyItems.add(item);
    }
  }

  protected void updateEnabledState(EnabledState state) {
    // Only stores the flag used by setCurrentRequest; no widget is enabled or disabled here.
    this.enableUi = state.isEnabled();
  }

  /**
   * The find item starts disabled; updateToolItems enables it together with the paging items once
   * results are shown.
   */
  protected ToolItem createFindItem(ToolBar bar) {
    this.findItem = new ToolItem(bar, SWT.PUSH);
    this.findItem.setImage(IconRegistry.getImage(IconKey.InTableSearch));
    KeyBindings.register(this.findItem, "Find Value", MenuAction.FIND_REPLACE_OPEN_FIND);
    this.findItem.addSelectionListener(new ReloadSelectionListener(this));
    this.findItem.setEnabled(false);
    return this.findItem;
  }

  /**
   * Returns null when the read-only lock feature is off, so callers must accept a missing lock
   * item. An existing live lock item is disposed first so at most one exists; the new item starts
   * disabled until updateToolbarState enables it.
   */
  protected ToolItem createReadOnlyItem(ToolBar bar) {
    if (!PermissionChecker.isEnabled(Feature.READ_ONLY_LOCK)) {
      return null;
    }
    if (!SwtUtils.isNullOrDisposed(lockItem)) {
      Logger.warn("ReadOnlyLock ToolItem already exists. Disposing old one");
      this.lockItem.dispose();
    }
    this.lockItem = new ToolItem(bar, SWT.CHECK);
    this.lockItem.setSelection(isReadOnly());
    this.lockItem.addSelectionListener(new ToolBarSelectionListener(this, bar));
    this.lockItem.setEnabled(false);
    updateLockItemImage();
    return this.lockItem;
  }

  /**
   * Icon and tooltip follow the item's current check state rather than isReadOnly, so they must be
   * updated after every setSelection.
   */
  private void updateLockItemImage() {
    if (SwtUtils.isNullOrDisposed(lockItem)) {
      return;
    }
    final boolean selection = lockItem.getSelection();
    this.lockItem.setImage(IconRegistry.getImage(selection ? IconKey.LockLocked
                                                            : IconKey.LockUnlocked));
    this.lockItem.setToolTipText(ReadOnlyLockMessages.lockStatusText(selection, MaskingHelpers.isConnected(getConnection())));
  }

  /**
   * Order matters: the paging bar creates pagingPanel, which all later controls fill in its
   * nine-column grid, and addControlListeners needs the paging items and page-size combo to exist
   * already.
   */
  protected void createControls(Composite parent) {
    createPagingBar(parent);
    createPageSizeControls();
    createStatusControls();
    createViewTypeControls();
    addControlListeners();
    loadIcons();
  }

  private void createPagingBar(final Composite parent) {
    this.pagingPanel = new Composite(parent, SWT.NONE);
    this.pagingPanel.setLayout(GridLayoutBuilder.create().columns(9)
        .equalWidth(false).margins(5, 0).spacing(5, 5)
        .build());
    this.pagingPanel.setLayoutData(GridDataBuilder.create()
        .align(SWT.FILL, SWT.CENTER).grab(true, false)
        .build());
    // ToolBarFinder builds the toolbar; the paging buttons and spacer items are added to it by
    // createPagingItems.
    this.pagingToolBar = (ToolBar) ToolBarFinder.TOOLBAR.create(this.pagingPanel);
    this.pagingToolBar.setLayoutData(GridDataBuilder.create()
        .align(SWT.FILL, SWT.CENTER).grab(false, false)
        .build());
    this.pagingToolItems = new ArrayList<>();
    createPagingItems();
  }

  private void createPageSizeControls() {
    // Label on left
    this.pageSizeLeftLabel = SwtUtils.createSpacerLabel(
      this.pagingPanel,
      GridDataBuilder.createDefault().hint(8, 16)
        .align(SWT.CENTER, SWT.CENTER).grab(false, false)
        .build());

    // Create page size dropdown
    this.pageSizeCombo = (Combo) ToolBarFinder.PAGE_SIZE_COMBO.create(this.pagingPanel);
    // The verify listener is of the numeric kind; applyPageSizeText still guards against text that
    // won't parse.
    this.pageSizeCombo.addVerifyListener(new NumericVerifyListener());
    // Sort in page sizes that are not yet in there.
    int lastSize = -1;
    // Assuming ascending presets, the configured size is added just before the first preset larger
    // than it, so a custom size keeps the order; a size equal to a preset is not added twice. With
    // presets 25, 50, 100 and a page size of 40, the list becomes 25, 40, 50, 100.
    for (final int size : PageCache.PAGE_SIZES) {
      if (lastSize < this.pageSize && this.pageSize < size) {
        this.pageSizeCombo.add("" + this.pageSize);
      }
      this.pageSizeCombo.add("" + size);
      lastSize = size;
    }
    // A size larger than every preset goes last; with a largest preset of 100, a page size of 500
    // becomes the final entry.
    if (this.pageSize > lastSize) {
      this.pageSizeCombo.add("" + this.pageSize);
    }
    // Width hint of three text heights keeps the combo narrow; the combo starts disabled until
    // results are shown.
    this.pageSizeCombo.setLayoutData(GridDataBuilder.createDefault().align(SWT.FILL, SWT.CENTER)
        .hint(3 * this.pageSizeCombo.getTextHeight(), SWT.DEFAULT)
        .build());
    this.pageSizeCombo.setText("" + this.pageSize);
    this.pageSizeCombo.setToolTipText("Sets the number of documents to show per page");
    this.pageSizeCombo.setEnabled(false);
    // Label on right
    this.pageSizeRightLabel = SwtUtils.createSpacerLabel(
      this.pagingPanel,
      GridDataBuilder.createDefault().hint(8, 16)
        .align(SWT.CENTER, SWT.CENTER).grab(false, false)
        .build());
  }

  /**
   * The status label later receives the document range text from updateDocumentRangeLabel; the
   * right panel grabs the remaining width.
   */
  private void createStatusControls() {
    this.statusLabel = new Label(this.pagingPanel, SWT.NONE);
    this.statusLabel.setLayoutData(GridDataBuilder.createDefault().align(SWT.FILL, SWT.CENTER).build());

    this.leftPanel = new Composite(this.pagingPanel, SWT.NONE);
    this.leftPanel.setLayoutData(GridDataBuilder.create().align(SWT.LEFT, SWT.CENTER).grab(false, false).build());
    this.leftPanel.setLayout(LayoutFactory.columns(1));

    this.rightPanel = new Composite(this.pagingPanel, SWT.NONE);
    this.rightPanel.setLayoutData(GridDataBuilder.createDefault().grab(true, false).build());
    configureLayout(this.rightPanel);
  }

  /**
   * Enter applies the typed size and writes a corrected value back to the combo, then reloads from
   * the current offset. Plain text edits only update pageSize without rewriting the text, so the
   * user's typing is not replaced while editing.
   */
  private void addControlListeners() {
    this.firstPageItem.addSelectionListener(new ResetSelectionListener(this));
    this.prevPageItem.addSelectionListener(new ViewRefreshListener(this));
    this.nextPageItem.addSelectionListener(new NextPageSelectionListener(this));
    // Separate PageSizeListener instances receive the combo's selection and focus events.
    this.pageSizeCombo.addSelectionListener(new PageSizeListener(this));
    this.pageSizeCombo.addFocusListener(new PageSizeListener(this));
    KeyBindingBuilder binding = new KeyBindingBuilder();
    binding.on(KeyBindings.enterKey())
      .run(() -> {
        applyPageSizeText(WriteBackMode.WRITE_BACK);
        showPage(this.pageOffset, this.pageSize);
      });
    this.pageSizeCombo.addKeyListener(KeyListeners.create(binding));
    this.pageSizeCombo.addModifyListener(event -> applyPageSizeText(WriteBackMode.LEAVE_ALONE));
  }

  /**
   * Icons are cached in fields for the context menus; cancelIcon is already loaded in the
   * constructor because buildBottomBar uses it.
   */
  private void loadIcons() {
    this.blankIcon = IconRegistry.getImage(IconKey.Blank);
    this.copyIcon = IconRegistry.getImage(IconKey.Copy);
    this.duplicateIcon = IconRegistry.getImage(IconKey.Duplicate);
    this.pasteIcon = IconRegistry.getImage(IconKey.Paste);
  }

  /**
   * The message label is placed above the control that the message manager reports as lying before
   * viewPane.
   */
  protected void attachFieldBar(Composite bottomPanel) {
    this.fieldBarLabel = SwtUtils.createMessageLabel(bottomPanel);
    this.fieldBarLabel.moveAbove(this.messageManager.labelBefore(this.viewPane));
  }

  /**
   * The field bar label exists only outside the tree view. Switching to the tree disposes it, and
   * any other view recreates it when missing; either way the bottom panel gets a deep relayout and
   * the tab title is refreshed.
   */
  protected void addLayoutListener(final Composite bottomPanel) {
    this.viewPane.addViewChangeListener(() -> {
      final DocumentsViewType viewType = viewPane.getViewType();
      refreshTitle();
      if (viewType == DocumentsViewType.TREE) {
        if (!SwtUtils.isNullOrDisposed(fieldBarLabel)) {
          fieldBarLabel.dispose();
          fieldBarLabel = null;
          bottomPanel.layout(true, true);
        }
      } else {
        if (SwtUtils.isNullOrDisposed(fieldBarLabel)) {
          attachFieldBar(bottomPanel);
          bottomPanel.layout(true, true);
        }
      }
    });
  }

  /**
   * All three buttons start disabled. Only the spacer items are put into pagingToolItems, which
   * applyPagingBackground uses to colour their controls.
   */
  protected void createPagingItems() {
    this.firstPageItem = new ToolItem(this.pagingToolBar, SWT.PUSH);
    this.firstPageItem.setImage(IconRegistry.getImage(IconKey.FirstPage));
    this.firstPageItem.setToolTipText("Show first page of results");
    this.firstPageItem.setEnabled(false);
    this.pagingToolItems.add(SwtUtils.createSpacerItem(this.pagingToolBar, 4));
    this.prevPageItem = new ToolItem(this.pagingToolBar, SWT.PUSH);
    this.prevPageItem.setImage(IconRegistry.getImage(IconKey.PrevPage));
    this.prevPageItem.setToolTipText("Show previous page of results");
    this.prevPageItem.setEnabled(false);
    this.pagingToolItems.add(SwtUtils.createSpacerItem(this.pagingToolBar, 4));
    this.nextPageItem = new ToolItem(this.pagingToolBar, SWT.PUSH);
    this.nextPageItem.setImage(IconRegistry.getImage(IconKey.NextPage));
    this.nextPageItem.setToolTipText("Show next page of results");
    this.nextPageItem.setEnabled(false);
  }

  protected void configureLayout(Composite bottomPanel) {
    bottomPanel.setLayout(GridLayoutBuilder.createCompact().columns(0)
        .build());
  }

  public void setPageSizeEnabled(boolean enabled) {
    if (!SwtUtils.isNullOrDisposed(this.pageSizeCombo)) {
      this.pageSizeCombo.setEnabled(enabled);
    }
  }

  /**
   * Advances by the number of result documents actually on the page (inserted ones excluded), not
   * by pageSize. For example, offset 40 with 10 shown documents moves to 50.
   */
  protected void showNextPage() {
    showPage(this.pageOffset + countOnPage(), this.pageSize);
  }

  /**
   * Does nothing on the first page, and clamps at zero otherwise: offset 30 with page size 50 goes
   * to 0, offset 100 goes to 50.
   */
  protected void showPreviousPage() {
    if (this.pageOffset == 0) {
      return;
    }
    showPage(Math.max(0, this.pageOffset - this.pageSize), this.pageSize);
  }

  protected void setPageSizeText(int size) {
    this.pageSizeCombo.setText(Integer.toString(size));
  }

  /**
   * Text that won't parse, such as an empty string or a number beyond int range, falls back to the
   * settings page size. Values below 1 become 1, and only in write-back mode is the corrected 1
   * put into the combo; for example "0" with WRITE_BACK shows 1 and sets pageSize to 1.
   */
  void applyPageSizeText(WriteBackMode mode) {
    int newSize;
    try {
      newSize = Integer.parseInt(this.pageSizeCombo.getText());
    } catch (final NumberFormatException e) {
      if (getConnection() != null) {
        newSize = AiSettingsChecker.getInstance().getPageSize();
      } else {
        newSize = AiSettingsChecker.getInstance().getPageSize();
      }
    }
    if (newSize < 1) {
      newSize = 1;
      if (mode.writesBack()) {
        this.pageSizeCombo.setText("" + newSize);
      }
    }
    this.pageSize = newSize;
    refreshTitle();
  }

  /**
   * The combo items follow DocumentsViewType declaration order, which setViewType and getViewType
   * rely on by using ordinals and indexes.
   */
  protected void createViewTypeControls() {
    // Build view type dropdown
    this.viewTypeCombo = (Combo) ToolBarFinder.VIEW_TYPE_COMBO.create(this.pagingPanel);
    this.viewTypeCombo.setItems(Arrays.stream(DocumentsViewType.values())
      .map(DocumentsViewType::getLabel)
      .toArray(String[]::new));
    this.viewTypeCombo.select(0);
    this.viewTypeCombo.setData("@@_3T_COMPONENT_ID_@@", "COLLECTION_VIEW_RESULTS_VIEW_TYPE_BUTTON");
    this.viewTypeCombo.setEnabled(false);
    // Build options button
    this.viewOptionsToolBar = (ToolBar) ToolBarFinder.FLAT_TOOLBAR.create(this.pagingPanel);
    this.viewOptionsToolBar.setLayoutData(GridDataBuilder.create()
      .align(SWT.CENTER, SWT.CENTER)
      .span(1, 1).grab(false, true)
      .build());
    this.viewOptionsItem = new ToolItem(this.viewOptionsToolBar, SWT.PUSH);
    this.viewOptionsItem.setImage(IconRegistry.getImage(IconKey.CogWheel));
    // Tags the options button with a component id inside its toolbar.
    ComponentIds.tag(
      this.viewOptionsToolBar,
      Map.of(this.viewOptionsItem, "DV_TOOLBAR_BUTTON_VIEW_OPTIONS"));

    this.viewTypeCombo.addSelectionListener(new ViewModeListener(this));
    this.viewTypeCombo.setVisibleItemCount(DocumentsViewType.values().length);

    // The popup menu belongs to the shell, which outlives the panel, so the panel's dispose
    // listener disposes it. The menu is attached to the paging panel and also opened from the
    // options button.
    final Menu menu = new Menu(getShell(), SWT.POP_UP);
    addDisposeListener(event -> menu.dispose());

    SwtUtils.attachMenu(pagingPanel, menu);
    this.viewMenu = new SelectionPanel(this);
    this.viewMenu.buildMenu(menu);
    menu.addMenuListener(new MenuShownListener(this));
    this.viewOptionsItem.addSelectionListener(new MenuDropdownListener(this, menu));
    this.viewOptionsItem.setEnabled(false);
  }

  /**
   * Must be called before the view actually changes, since it compares the given view with the one
   * still showing and reports telemetry only when they differ.
   */
  public final void logViewSwitch(DocumentsViewType currentView) {
    final DocumentsViewType previousView = viewPane.getViewType();
    if (previousView != currentView) {
      TelemetryReporter.INSTANCE.logSwitchedViewType(previousView, currentView);
    }
  }

  private void refreshSelectionPanel() {
    // Tabs without a paging bar (the statistics tabs) have no view options menu either.
    if (this.viewMenu != null) this.viewMenu.updateLabels();
  }

  /**
   * Maps the settings view type to combo indexes 0, 1 and 2 for tree, table and JSON; any other
   * value leaves the selection unchanged.
   */
  protected void selectViewType(final AiViewType viewType) {
    // Tabs without a paging bar (the statistics tabs) have no view type combo.
    if (null == this.viewTypeCombo) {
      return;
    }
    switch (viewType) {
      case TREE_VIEW:
        this.viewTypeCombo.select(0);
        break;
      case TABLE_VIEW:
        this.viewTypeCombo.select(1);
        break;
      case JSON_VIEW:
        this.viewTypeCombo.select(2);
        break;
      default:
        break;
    }
  }

  @Override
  public void enableTreeView() {
    switchToTreeView(true);
  }

  @Override
  public void enableTableView() {
    switchToTableView(true);
  }

  @Override
  public void enableJsonView() {
    switchToJsonView(true);
  }

  /**
   * Each of the three switchers passes the persist flag on, wrapped as a DefaultPersistence.
   */
  public boolean switchToTreeView(boolean persist) {
    return this.switchView(DocsViewOption.TREE, DefaultPersistence.of(persist));
  }

  public boolean switchToTableView(boolean persist) {
    return switchView(DocsViewOption.TABLE, DefaultPersistence.of(persist));
  }

  public boolean switchToJsonView(boolean persist) {
    return switchView(DocsViewOption.JSON, DefaultPersistence.of(persist));
  }

  /**
   * Refused while busy, returning false. The default view type is saved only when the view really
   * changed and persistence was requested, so choosing the view already showing writes no
   * settings. The combo and the options-menu labels are synced in every case.
   */
  private boolean switchView(final DocsViewOption view, final DefaultPersistence persistence) {
    if (this.busy) {
      return false;
    }
    boolean switchedToView = !view.isShowing(this.viewPane);
    view.show(this.viewPane);
    setViewType(view.comboView());
    if (switchedToView && persistence.persists()) {
      AiSettingsChecker.getInstance().setDefaultViewType(view.persistedType());
      AiSettingsChecker.getInstance().save();
    }
    refreshSelectionPanel();
    return true;
  }

  /**
   * Before viewPane exists, the answer comes from the saved default view type in the settings.
   */
  public boolean isTreeView() {
    if (this.viewPane != null) {
      return this.viewPane.isTreeView();
    }
    return AiSettingsChecker.getInstance().getDefaultViewType() == AiViewType.TREE_VIEW;
  }

  public boolean isTableView() {
    if (this.viewPane != null) {
      return this.viewPane.isTableView();
    }
    return AiSettingsChecker.getInstance().getDefaultViewType() == AiViewType.TABLE_VIEW;
  }

  /**
   * Unlike the other view checks, this returns true before viewPane exists instead of consulting
   * the settings.
   */
  public boolean isDefaultTreeView() {
    if (this.viewPane != null) {
      return this.viewPane.isDefaultTreeView();
    }
    return true;
  }

  public boolean isJsonView() {
    if (this.viewPane != null) {
      return this.viewPane.isJsonView();
    }
    return AiSettingsChecker.getInstance().getDefaultViewType() == AiViewType.JSON_VIEW;
  }

  /**
   * Checks tree, table, then JSON; falls back to the saved default only if none of them reports
   * true.
   */
  public AiViewType currentViewType() {
    if (isTreeView()) {
      return AiViewType.TREE_VIEW;
    }
    if (isTableView()) {
      return AiViewType.TABLE_VIEW;
    }
    if (isJsonView()) {
      return AiViewType.JSON_VIEW;
    }
    return AiSettingsChecker.getInstance().getDefaultViewType();
  }

  /**
   * Updates the enabled state of the tool items depending on the current page.
   */
  public void updateToolItems(boolean enable) {
    /*
     * For both the 'first page' and 'previous page' toolbar action to be enabled, the document offset
     * has to be greater than 0.
     */
    final boolean prevEnable = enable && this.pageOffset > 0;
    // The first and previous buttons need a positive offset; the next button also needs a page
    // that isn't the last one.
    setItemEnabled(this.firstPageItem, EnabledState.of(prevEnable));
    setItemEnabled(this.prevPageItem, EnabledState.of(prevEnable));
    if (!SwtUtils.isNullOrDisposed(this.nextPageItem)) {
      this.nextPageItem.setEnabled(enable && !isLastPage());
    }

    // The page-size combo, count label and find item follow the plain flag; disposed or missing
    // controls are skipped.
    setControlEnabled(pageSizeCombo, EnabledState.of(enable));
    setControlEnabled(countLabel, EnabledState.of(enable));
    setItemEnabled(this.findItem, EnabledState.of(enable));
  }

  /**
   * Null and disposed items are ignored, so callers may pass items that were never created.
   */
  private static void setItemEnabled(final ToolItem item, EnabledState state) {
    if (!SwtUtils.isNullOrDisposed(item)) {
      item.setEnabled(state.isEnabled());
    }
  }

  private static void setControlEnabled(final Control control, EnabledState state) {
    if (!SwtUtils.isNullOrDisposed(control)) {
      control.setEnabled(state.isEnabled());
    }
  }

  protected boolean isLastPage() {
    final int docs = this.pageOffset + countOnPage();
    // Last page when the end of the shown page reaches the total count and the cursor has no more
    // data. For example, offset 40 with 10 rows gives 50, which reaches a total of 50, so this is
    // the last page.
    boolean last = docs >= this.addedDocuments.getTotalCount();
    // While the result cursor is still open more data may follow, so the page is not treated as
    // last even when the cached total is reached.
    if (this.resultSet != null) {
      last = last && !this.resultSet.isCursorOpen();
    }
    return last;
  }

  protected boolean isLoading() {
    // True only while a result set exists and reports that it is still loading.
    return this.resultSet != null && this.resultSet.isLoading();
  }

  /**
   * The default shows the page from the cache; subclasses that fetch from the server override
   * this.
   */
  public void requestPage(final int index, final int count) {
    displayPage(index, count);
  }

  /**
   * Empty hook that refresh calls; subclasses override it to load a page.
   */
  public void onPageChanged(final int offset, final int limit) {
  }

  /**
   * Empties the page cache and the list of inserted documents, then closes the result set.
   */
  protected void clearResults() {
    this.addedDocuments.clear();
    this.documentsAddedOnPage.clear();
    notifyQueryDone();
  }

  /**
   * Wires the tree's actions, the table's document events and the JSON view's context menu to
   * listeners that call back into this panel.
   */
  protected void attachViewListeners() {
    this.viewPane.getTreeView().addActionListener(new MenuAccelerationListener(this));
    this.viewPane.getTableView().addDocumentListener(new DocumentSelectionListener(this));
    this.viewPane.getJsonView().getContextMenu().addMenuListener(new MenuRebuildListener(this));
  }

  protected void buildBottomBar(Composite parent) {
    // Default margins come from NewItemRequest.defaults.
    buildBottomBar(parent, NewItemRequest.defaults());
  }

  /**
   * Rebuilding is allowed: an existing bottom panel is disposed first. Each side gets a margin of
   * 5 when the request asks for it and 0 otherwise.
   */
  protected void buildBottomBar(Composite parent, NewItemRequest request) {
    if (this.bottomPanel != null) {
      this.bottomPanel.dispose();
    }
    this.bottomPanel = SwtUtils.createGridComposite(parent, 5, request.getLeft() ? 5 : 0,
      request.getRight() ? 5 : 0, request.getTop() ? 5 : 0, request.getBottom() ? 5 : 0);
    this.progressToolBar = (ToolBar) ToolBarFinder.FLAT_TOOLBAR.create(this.bottomPanel);
    this.progressToolBar.setLayoutData(GridDataBuilder.create()
      .align(SWT.BEGINNING, SWT.CENTER).grab(false, false)
      .build());
    final ToolItem cancelItem = new ToolItem(this.progressToolBar, SWT.PUSH);
    cancelItem.setImage(this.cancelIcon);
    // The cancel toolbar stays hidden until presentStatus shows it and clearStatus hides it again.
    this.progressToolBar.setVisible(false);
    cancelItem.addSelectionListener(new CancelOperationListener(this));

    this.progressPanel = new Composite(this.bottomPanel, SWT.NONE);
    this.progressPanel.setLayoutData(GridDataBuilder.create()
      .align(SWT.FILL, SWT.CENTER)
      .span(1, 1).grab(false, false)
      .build());
    this.progressPanel.setLayout(GridLayoutBuilder.create().columns(1).equalWidth(false)
      .margins(0, 0).spacing(0, 0).extendedMargins(0, 0, 0, 0)
      .build());

    this.infoLabel = new Label(this.bottomPanel, SWT.NONE);
    this.infoLabel.setLayoutData(GridDataBuilder.create()
      .align(SWT.FILL, SWT.CENTER).span(1, 1).
      grab(true, false)
      .build());

    // Count label and its spacers are added only when a subclass enables extra controls.
    if (isExtraControlsEnabled()) {
      addExtraControls();
    }
    // The elapsed-time label is created last, so it sits after the optional count controls.
    this.elapsedTimer = new ElapsedTimeLabel(this.bottomPanel, SWT.NONE)
      .init();
  }

  private void addExtraControls() {
    // Widens the existing grid by three columns for the spacer, the count label and the second
    // spacer.
    final GridLayout layout = (GridLayout) this.bottomPanel.getLayout();
    layout.numColumns += 3;

    SwtUtils.createSpacerLabel(this.bottomPanel,
      GridDataBuilder.createDefault().hint(8, 16)
        .align(SWT.CENTER, SWT.CENTER).grab(false, false)
        .build());
    this.countLabel = new CountLabel(this.bottomPanel, SWT.NONE,
      new UpdateCounterListener(this));
    this.countLabel.setLayoutData(GridDataBuilder.createDefault().align(SWT.FILL, SWT.CENTER)
      .grab(false, false)
      .build());
    this.countLabel.setLayout(LayoutFactory.columns(1));
    this.countLabel.setEnabled(false);
    SwtUtils.createSpacerLabel(this.bottomPanel,
      GridDataBuilder.createDefault().hint(8, 16)
        .align(SWT.CENTER, SWT.CENTER).grab(false, false)
        .build());

  }

  /**
   * Hook that subclasses override to return true when they want the count label.
   */
  protected boolean isExtraControlsEnabled() {
    return false;
  }

  /**
   * Creates the request that counts the documents. The caller catches any exception thrown here,
   * in which case no count is started.
   *
   * @param isCountDialog whether the count is shown in a dialog
   * @param sink          callback receiving the count
   * @return the started request, or null
   * @throws Exception if the request can't be created
   */
  protected RequestHandle createCountRequest(boolean isCountDialog, ElementCallback sink)
    throws Exception {
    // Default creates no request; countDocuments then stores null as the current request.
    return null;
  }

  /**
   * Refused while busy. Dialog mode clears enableUi so the count request is not kept as lastQuery.
   * If creating the request throws, the exception is shown and no status starts.
   */
  protected void countDocuments(final DialogMode mode) {
    if (isBusy()) {
      return;
    }
    try {
      final ElementCallback callback = (request, count, error) -> {
        // ElementCallback hands over untyped values, which are cast here to the request, the count
        // and the error.
        final RequestHandle countRequest = (RequestHandle) request;
        final Long countResult = (Long) count;
        final Throwable countError = (Throwable) error;
        if (isDisposed()) {
          return;
        }
        // A count from a request that was cancelled or replaced no longer matches the current
        // request and is only logged.
        if (!countRequest.equals(getCurrentRequest())) {
          Logger.debug("Discarding cancelled count result for " + countRequest);
          return;
        }
        // Status is cleared before the result or error is shown, so the panel leaves the busy
        // state even while a modal dialog is open.
        clearStatus();
        if (countError == null) {
          if (mode.showsDialog()) {
            showCountDialog(new CountResult(countResult.longValue()));
          } else {
            showCountResult(new CountResult(countResult.longValue()));
          }
        } else {
          Logger.warn(countError);
          showErrorDialog("Document Count",
            "Couldn't determine document count", countError);
          // On error, the count label is emptied so it doesn't keep a stale number.
          clearDocumentCount();
        }
      };
      this.enableUi = !mode.showsDialog();
      setCurrentRequest(createCountRequest(mode.showsDialog(), callback));
    } catch (final Exception e) {
      showException(e);
      return;
    }
    // Shown at once, not after 500 ms. The pending flags are set after startStatus because
    // startStatus resets statusPending to false.
    startStatus("Counting documents", true, false);
    this.statusPending = true;
    this.countPending = true;
  }

  protected void clearDocumentCount() {
    // Only panels with extra controls have a count label; the bottom panel is relaid out because
    // the label's width changes.
    if (!SwtUtils.isNullOrDisposed(this.countLabel)) {
      this.countLabel.clear();
      this.bottomPanel.layout(true, true);
    }
  }

  protected void showCountResult(CountResult result) {
    if (!SwtUtils.isNullOrDisposed(this.countLabel)) {
      this.countLabel.setCount(result.getCount());
      this.bottomPanel.layout(true, true);
    }
  }

  /**
   * Empty hook for subclasses.
   */
  protected void onOk() {
  }

  /**
   * With a JobRunner, wraps the task in a started progress job, stores it in exportJob until
   * clearStatus, and returns the job so progress goes there. Without a runner the panel itself is
   * the task and receives progress through onProgress.
   */
  private JobTask attachProgress(final JobTask jobTask,
                                 final Function<String, Void> cancelFunction,
                                 final JobSpec description) {
    if (this.jobRunner != null) {
      this.exportJob = this.jobRunner.newJob()
        .task(jobTask)
        .onCancel(cancelFunction)
        .title(description.title())
        .placement(ProgressPlacement.ADD_PROGRESS_AT_END)
        .details(description.getDetails())
        .start();
      return this.exportJob;
    }
    return this;
  }

  /**
   * Receives progress information.
   *
   * @param current the current progress step
   * @param total   the total number of progress steps
   */
  @Override
  public void onProgress(long current, long total) {
    // Progress may come from a worker thread, so the update is posted to the UI thread.
    SwtUtils.runAsync(() -> updateProgress(new ProgressEvent(current, total)));
  }

  /**
   * Ignored after dispose, when no status is running, or when no progress bar exists. A current
   * value of 0 means nothing is done yet: the bar becomes indeterminate and the label shows a
   * waiting text. Otherwise the bar becomes determinate and the label shows the status text
   * followed by the formatted progress.
   */
  private void updateProgress(ProgressEvent event) {
    if (isDisposed()) {
      return;
    }
    if (!this.busy) {
      return;
    }
    if (this.progressBar == null || this.progressBar.isDisposed()) {
      return;
    }
    this.progressBar.setSelection(Percent.of(event.getCurrent(), event.getTotal()));
    if (event.getCurrent() == 0L) {
      this.infoLabel.setText("Waiting for database...");
      setProgressMode(ProgressMode.INDETERMINATE);
      return;
    }
    setProgressMode(ProgressMode.DETERMINATE);
    this.infoLabel.setText(String.format("%s %s", this.statusText,
      this.durationFormatter.format(event.getCurrent(), event.getTotal())));
  }

  private void setProgressMode(final ProgressMode mode) {
    // Compares the bar's current INDETERMINATE style bit with the wanted mode and returns when
    // they match. The bar is replaced only on a change, because the style can't be toggled on an
    // existing SWT ProgressBar.
    if ((this.progressBar.getStyle() & SWT.INDETERMINATE) != 0 == mode
      .isIndeterminate()) {
      return;
    }
    this.progressBar.dispose();
    this.progressBar = new ProgressBar(this.progressPanel,
      mode.isIndeterminate() ? SWT.HORIZONTAL | SWT.INDETERMINATE : SWT.HORIZONTAL);
    this.progressBar.setLayoutData(GridDataBuilder.create()
      .align(SWT.FILL, SWT.FILL).span(1, 1).
      grab(true, false)
      .build());
    this.progressPanel.layout(true);
  }

  protected void showStatus(String text) {
    // Indeterminate, and delayed by 500 ms.
    showStatus(text, true);
  }

  /**
   * Always delayed; only the indeterminate choice is passed through.
   */
  protected void showStatus(String text, boolean indeterminate) {
    startStatus(text, indeterminate, true);
  }

  /**
   * Starts a running status operation.
   * <p>
   * When delayed, the busy bar is shown after 500 ms from a background thread.
   * </p>
   *
   * @param text          the status text
   * @param indeterminate having an indeterminate amount of progress steps
   * @param delayed       whether the progress bar is shown after a delay of 500 ms
   */
  public void startStatus(final String text, final boolean indeterminate,
                          final boolean delayed) {
    if (SwtUtils.isNullOrDisposed(this)) {
      return;
    }
    // A still-sleeping delayed presenter from an earlier status is interrupted so it can't show
    // its bar over this one.
    if (this.statusThread != null) {
      this.statusThread.interrupt();
    }
    disableActions();
    final Display display = getDisplay();
    // Each call gets a fresh number; presentStatus compares it so that only the latest status is
    // displayed.
    final int sequence = ++this.statusSequence;
    this.statusText = text;
    // Resets statusPending; callers that need it set it again after this call returns.
    this.statusPending = false;
    this.busy = true;
    this.resultShown = false;
    if (delayed) {
      Runnable r = () -> {
        try {
          // An interrupt during the sleep ends the thread without showing anything, which is how a
          // quickly finished operation avoids a flashing bar.
          Thread.sleep(500);
        } catch (final InterruptedException e) {
          return;
        }
        if (Thread.currentThread().isInterrupted()) {
          return;
        }
        // Widgets may only be touched on the UI thread, so the display step is posted there,
        // carrying the sequence captured for this call.
        display.asyncExec(() -> presentStatus(new StatusToken(sequence),
          ProgressMode.of(indeterminate)));
      };
      statusThread = new BackgroundTask(r,
        "DelayedStatusPresenter " + sequence);
      this.statusThread.start();
    } else {
      // Immediate mode draws the bar synchronously; the caller must then be on the UI thread.
      this.statusThread = null;
      presentStatus(new StatusToken(sequence), ProgressMode.of(indeterminate));
    }
  }

  /**
   * Does nothing after dispose or when a newer startStatus or a clearStatus has changed the
   * sequence. Otherwise it replaces any old bar, shows the status text, widens the progress panel
   * to a scaled width of 250, shows the cancel toolbar and lays out the bottom panel.
   */
  protected void presentStatus(final StatusToken token, final ProgressMode mode) {
    if (isDisposed()) {
      return;
    }
    if (this.statusSequence != token.getSequence()) {
      return;
    }
    // Clean up status bar
    if (this.progressBar != null && !this.progressBar.isDisposed()) {
      this.progressBar.dispose();
    }
    this.infoLabel.setText(this.statusText);
    final GridData pgd = (GridData) this.progressPanel.getLayoutData();
    // clearStatus sets this width back to 0 to collapse the panel.
    pgd.widthHint = SwtUtils.scale(250);
    this.progressPanel.setLayoutData(pgd);
    this.progressPanel.setVisible(true);
    int style = SWT.HORIZONTAL;
    if (mode.isIndeterminate()) {
      style |= SWT.INDETERMINATE;
    }
    this.progressBar = new ProgressBar(this.progressPanel, style);
    this.progressBar.setLayoutData(GridDataBuilder.create()
      .align(SWT.FILL, SWT.FILL).span(1, 1).
      grab(true, false)
      .build());
    final GridData bgd = (GridData) this.progressToolBar.getLayoutData();
    bgd.widthHint = SWT.DEFAULT;
    this.progressToolBar.setLayoutData(bgd);
    this.progressToolBar.setVisible(true);
    this.bottomPanel.layout(true);

  }

  @Override
  public String getDatabase() {
    return this.database;
  }

  /**
   * Setting the database also refreshes the tab title, which shows only the collection name.
   */
  public void setDatabase(String database) {
    this.database = database;
    refreshTitle();
  }

  @Override
  public String getCollection() {
    return this.collection;
  }

  public void setCollection(String collection) {
    this.collection = collection;
    refreshTitle();
  }

  /**
   * No lower bound is applied here; the combo text is updated only when the combo exists.
   */
  public void setPageSize(int pageSize) {
    this.pageSize = pageSize;

    if (!SwtUtils.isNullOrDisposed(this.pageSizeCombo)) {
      this.pageSizeCombo.setText("" + pageSize);
    }
  }

  public int getPageSize() {
    return this.pageSize;
  }

  /**
   * While busy, the view isn't asked; features built from the panel and its connection settings
   * are used for the menu instead.
   */
  public void showContextMenu(final Menu menu) {
    CollectionFeatures features = new CollectionFeatures(this, getConnection().getSettings());
    if(!this.busy)
      features = this.viewPane.getFeatures();
    showMenu(menu, features);
  }

  /**
   * While busy, features built from the panel alone are returned instead of the view's
   * selection-based ones.
   */
  public CollectionFeatures getFeatures() {
    CollectionFeatures features = new CollectionFeatures(this);
    if (!this.busy)
      features = this.viewPane.getFeatures();
    return features;
  }

  /**
   * Refused while busy. In the JSON view the editor copies its own text selection; in the other
   * views the text comes from copyTextFor, and nothing is copied when it returns null.
   */
  @Override
  public void copy(final ClipboardField field) {
    if (isBusy()) {
      return;
    }
    final CollectionFeatures features = getFeatures();
    if (isJsonView()) {
      this.viewPane.getJsonView().getEditor().copy();
    } else {
      final String content = copyTextFor(features, field);
      if (content != null) {
        copyToClipboard(new ClipboardText(content));
      }
    }
  }

  /**
   * A value selection takes priority over a document selection. Documents are serialised through
   * the controller; an empty or missing selection yields null, and so does a selection allowing
   * neither.
   */
  private String copyTextFor(final CollectionFeatures features, final ClipboardField field) {
    if ((features.isCopyValue() || features.isCopyMultipleValues())) {
      final DocumentNode node = this.viewPane.getSelectedNode();
      return this.controller.copyText(node, field);
    }

    if ((features.isCopyDocument() || features.isCopyMultipleDocuments())) {
      final List<DocumentAttribute> list = this.viewPane.getSelectedDocuments();
      if (list == null || list.size() < 1) {
        return null;
      }
      return this.controller.toJson(list);
    }

    return null;
  }

  /**
   * A failure is logged and its message shown in a dialog, so the clipboard error never propagates
   * to the caller.
   */
  private void copyToClipboard(final ClipboardText text) {
    try {
      ClipboardUtil.setContents(text.value());
    } catch (final Exception e) {
      final String s = "Failed to copy selection to clipboard:\n\n"
          + e.getMessage();
      Logger.error(s);
      MessageDialogs.confirmYesNo(getShell(), "Copy Selection", s);
    }
  }

  @Override
  public void copyDocument() {
    copyDocuments();
  }

  /**
   * Refused while busy. Selected documents are converted to plain documents and written to the
   * clipboard as JSON by an asynchronous transfer task; its request becomes the current request
   * and a delayed, determinate status is shown until clearStatus.
   */
  public void copyDocuments() {
    if (isBusy()) {
      return;
    }
    final CollectionFeatures features = getFeatures();
    if (features.isCopyDocument() || features.isCopyMultipleDocuments()) {
      final List<DocumentAttribute> list = this.viewPane.getSelectedDocuments();
      if (list == null || list.size() < 1) {
        return;
      }
      ClipboardSink sink = new ClipboardSink(getShell(),
        new JsonSinkFormat(new JsonFormatOptions()));
      ListSource source = new ListSource(new ArrayList(
        DocsController.toDocuments(list)));

      TransferTask task = new TransferTask("Selected documents",
        source, sink);

      setCurrentRequest(this.transferRunner.runTask(task, this, false));
      showStatus("Copying documents to clipboard", false);
      this.statusPending = true;
    }
  }

  /**
   * The format's feature permission is checked first, then busy, then whether CSV copy is allowed.
   * Only a present table selection is copied; a failure is shown and logged instead of propagated.
   */
  void copyWithFormat(final CsvExportFormat format, final boolean inline) {
    if (!PermissionChecker.checkFeature(getShell(), format.feature())) {
      return;
    }
    if (isBusy()) {
      return;
    }
    final CollectionFeatures features = getFeatures();
    if (features.isCopyDocumentCsv() || features.isCopyMultipleDocumentsCsv()) {
      final TableResultsView table = this.viewPane.getTableView();
      if (!SwtUtils.isNullOrDisposed(table)) {
        final Optional<TableSelection> tableViewSelectionResult = table.getSelection();
        if (tableViewSelectionResult.isEmpty()) {
          return;
        }
        try {
          format.copy(tableViewSelectionResult.get(), inline);
        } catch (final Exception e) {
          MessageDialogs.showThrowableError(getShell(), format.errorTitle(),
            "Copying operation failed", e);
          Logger.error(e);
        }
      }
    }
  }

  /**
   * Returns true when the action must stop because the panel is read-only, after showing a notice
   * naming the action; false means writing may go on. Callers therefore return when it yields
   * true.
   */
  public boolean checkWritable(String context) {
    if (isReadOnly()) {
      ReadOnlyNotice.readOnlyForAction(MaskingHelpers.isConnected(getConnection()), context)
          .show(getShell());
      return true;
    }
    return false;
  }

  /**
   * Permission first, then writability and busy state; each failed check shows its own dialog.
   */
  private boolean checkFeature(final Feature feature) {
    if (!PermissionChecker.checkFeature(getShell(), feature)) {
      return false;
    }
    return canModify();
  }

  /**
   * True only when the panel is writable and idle.
   */
  private boolean canModify() {
    if (checkWritable("document modification")) {
      return false;
    }
    return !isBusy();
  }

  /**
   * Has a side effect: when busy it shows an info dialog before returning true, so callers only
   * need to return.
   */
  private boolean isBusy() {
    if (this.busy) {
      MessageDialogs.showInfo(getShell(), "Busy",
        "Previous operation still running!");
      return true;
    }
    return false;
  }

  /**
   * Records an 'edit' event in the history.
   */
  void recordEdit() {
    HistoryHelper.recordEdit(getShell(), getConnection(), getDatabase(), getCollection());
  }

  /**
   * Pastes the documents which were put on the system clipboard.
   */
  public void pasteDocuments() {
    // In the JSON view the editor pastes text; elsewhere the clipboard is imported as documents.
    if (checkWritable("pasting documents")) {
      return;
    }
    if (isJsonView()) {
      this.viewPane.getJsonView().getEditor().paste();
    } else {
      pasteJson();
    }
  }

  @Override
  public void pasteJson() {
    if (checkWritable("pasting documents")) {
      return;
    }
    importClipboard(ExportFormat.JSON,
      ExportIdPolicy.INSERT_WITH_NEW_ID_ON_CLASH);
  }

  /**
   * Refused while busy or when the user declines. Only clipboard text with JSON format is
   * accepted. A cancelled job does not refresh the view, so the cancel notification asks the user
   * to refresh.
   */
  public void importClipboard(final ExportFormat format, final ExportIdPolicy policy) {
    if (isBusy()) {
      return;
    }
    if (!MessageDialogs.confirmYesNo(getShell(), "Paste Documents",
      "Import documents from clipboard?")) {
      return;
    }
    final ClipboardContent content = ClipboardContent.read(getDisplay());
    // Only JSON is supported at the moment.
    if ((content.getText() == null) || format != ExportFormat.JSON) {
      final Exception e = new Exception("Clipboard doesn't contain JSON text");
      showErrorDialog("Import Documents", ErrorText.describe("", e), e);
      return;
    }
    Function<String, Void> cancelFunction = (String s) -> {
      SwtUtils.runAsyncDeferred(() -> {
        final String cancelText = s;
        MessageSeverity.INSTANCE.show(
          getShell(), NotificationStyle.INFO, cancelText
            + " Please refresh to update the view.");
      });
      return null;
    };
    // The job description lists the target namespace with the connection's short name and the
    // clipboard as source.
    JobTask jobTask = attachProgress(this, cancelFunction,
      new JobSpec("Import Documents", List.of(
        String.format("Target: %s.%s @ %s",
          this.database, this.collection, getConnection()
            .getSettings().toShortString()),
        "Source: clipboard")));
    TransferTask task = ClipboardImports
      .create(content, getConnection(), this.database, this.collection, policy);
    RequestHandle request = this.transferRunner.runJob(task, jobTask);
    setCurrentRequest(request);
    // Whichever task attachProgress returned gets the request, so a progress job can cancel it;
    // when that task is the panel itself this sets the current request once more.
    jobTask.setRequest(request);
    showStatus("Importing documents from clipboard", false);
    this.statusPending = true;
  }

  /**
   * True when nothing is selected, or when the selected document has an _id node.
   */
  public boolean hasId() {
    boolean hasid = true;
    final DocumentAttribute document = this.viewPane.getSelectedDocument();
    if (document != null) {
      hasid = document.getId() != null;
    }
    return hasid;
  }

  /**
   * Adds an array element in the table view, a field otherwise.
   */
  public void addFieldOrElement() {
    if (!PermissionChecker.hasFeature(Feature.ADD_FIELD)) {
      return;
    }
    if (checkWritable("document modification")) {
      return;
    }
    if (this.viewPane.isTableView()) {
      addElement();
    } else {
      addField();
    }
  }

  @Override
  public void onDocumentSaved(final DocumentNode node) {
    this.viewPane.showNode(node);
  }

  /**
   * The menu content is built by the context menu builder from the given features.
   */
  protected void showMenu(final Menu menu, final CollectionFeatures features) {
    this.menuHelper.buildMenu(menu, features);
  }

  /**
   * Disables the paging, view and options controls and the view's own actions while an operation
   * runs.
   */
  private void disableActions() {
    setEnabledState(EnabledState.DISABLED);
    if (!SwtUtils.isNullOrDisposed(this.viewPane)) {
      this.viewPane.setActionsEnabled(false);
    }
  }

  /**
   * Restores the controls to the panel's own enabled state, not simply to enabled, so a panel
   * disabled from outside stays disabled.
   */
  private void restoreActions() {
    final boolean enabled = isEnabled();
    setEnabledState(EnabledState.of(enabled));
    if (!SwtUtils.isNullOrDisposed(this.viewPane)) {
      this.viewPane.setActionsEnabled(enabled);
    }
  }

  public void refreshView() {
    notifyIfAlive();
  }

  /**
   * Each table operation below does nothing when the table view is missing.
   */
  public void hideTableColumns() {
    final TableResultsView table = this.viewPane.getTableView();
    if (table != null) {
      table.setColumnsVisible(false);
    }
  }

  public void showTableColumns() {
    final TableResultsView table = this.viewPane.getTableView();
    if (table != null) {
      table.setColumnsVisible(true);
    }
  }

  /**
   * Guarded by the embedded-fields feature check before the table is touched.
   */
  public void toggleEmbeddedFields() {
    if (!PermissionChecker.checkFeature(getShell(), Feature.TOGGLE_EMBEDDED_FIELDS)) {
      return;
    }
    final TableResultsView table = this.viewPane.getTableView();
    if (table != null) {
      table.toggleEmbeddedFields();
    }
  }

  public void collapseEmbeddedFields() {
    if (!PermissionChecker.checkFeature(getShell(), Feature.TOGGLE_EMBEDDED_FIELDS)) {
      return;
    }
    final TableResultsView table = this.viewPane.getTableView();
    if (table != null) {
      table.collapseEmbeddedFields();
    }
  }

  public void expandAllFields() {
    if (!PermissionChecker.verifyFeature(getShell(), Feature.TOGGLE_EMBEDDED_FIELDS)) {
      return;
    }
    final TableResultsView table = this.viewPane.getTableView();
    if (table != null) {
      table.expandAllFields();
    }
  }

  public void collapseAllFields() {
    if (!PermissionChecker.verifyFeature(getShell(), Feature.TOGGLE_EMBEDDED_FIELDS)) {
      return;
    }
    final TableResultsView table = this.viewPane.getTableView();
    if (table != null) {
      table.collapseAllFields();
    }
  }

  public void expandAllRows() {
    final TableResultsView table = this.viewPane.getTableView();
    if (table != null) {
      table.expandAllRows();
    }
  }

  public void collapseAllRows() {
    final TableResultsView table = this.viewPane.getTableView();
    if (table != null) {
      table.collapseAllRows();
    }
  }

  /**
   * Expansion and collapse callbacks are ignored here; subclasses override them where needed.
   */
  @Override
  public void onNodeExpanded(DocumentAttribute document, TreeViewer viewer) {
  }

  @Override
  public void onNodeExpanded(MessageNode node, TreeViewer viewer) {
  }

  @Override
  public void onNodeExpanded(DocumentElement element, TreeViewer viewer) {
  }

  @Override
  public void onNodeCollapsed(DocumentAttribute document, TreeViewer viewer) {
  }

  @Override
  public void onNodeCollapsed(MessageNode node, TreeViewer viewer) {
  }

  @Override
  public void onNodeCollapsed(DocumentElement element, TreeViewer viewer) {
  }

  /**
   * Refused unless writable and idle. The controller returns true when it started an asynchronous
   * update, which then shows a status; on false the actions disabled here are restored at once.
   */
  @Override
  public void editValue(final DocumentNode node, final FieldType ft,
                        final Object newValue, final HistoryEntry entry) {
    if (!canModify()) {
      return;
    }
    disableActions();
    recordEdit();

    if (this.controller.setValue(getConnection(), this.database, this.collection, this, node, ft,
      newValue, Optional.ofNullable(entry))) {
      showStatus("Setting value of '" + node.getPath() + "'");
    } else {
      restoreActions();
    }
  }

  @Override
  public void addDocumentEntry(final ValueEdit edit) {
    addDocumentEntry(edit, null);
  }

  /**
   * recordEdit runs before actions are disabled. On success the table column named like the new
   * field is removed from the selected result's column model; on failure the actions are restored.
   */
  @Override
  public void addDocumentEntry(final ValueEdit edit, final HistoryEntry entry) {
    if (!canModify()) {
      return;
    }
    recordEdit();
    final DocumentNode parent = new DocumentNode(edit.getName(), edit.getType(), edit.getValue());

    disableActions();
    if (this.controller.addValue(getConnection(), this.database, this.collection, this,
      edit.getTarget(), edit.getPath(), edit.getIndex(), parent, edit.getOptions(), getDefaultQuery(),
      DocumentFieldEditor.overwriteConfirmer(getShell()), Optional.ofNullable(entry))) {
      removeFromTable(new FieldName(edit.getName()));
      showStatus("Adding new key and value");
    } else {
      restoreActions();
    }
  }

  /**
   * Matches columns by exact name; nothing happens when the table has no selection.
   */
  private void removeFromTable(final FieldName fieldName) {
    this.viewPane.getTableView()
      .getSelection()
      .ifPresent(selection ->
        selection.getResult().getColumnModel().getColumns().removeIf(s -> s.getName().equals(fieldName.value()))
      );
  }

  /**
   * Same start-or-restore pattern as editValue, without a history entry.
   */
  @Override
  public void renameField(final DocumentNode node, final String name) {
    if (!canModify()) {
      return;
    }
    disableActions();

    if (this.controller.renameField(getConnection(), this.database, this.collection, this, node, name)) {
      showStatus("Renaming field '" + node.getPath() + "'");
    } else {
      restoreActions();
    }
  }

  /**
   * Skipped while busy so a running status text isn't overwritten. The tree view counts items, the
   * other views count documents.
   */
  @Override
  public void updateSelectionInfo() {
    if (this.busy) {
      return;
    }
    selectViewType(currentViewType());
    final int selCount = this.viewPane.getSelectionCount();

    if (selCount == 0) {
      this.infoLabel.setText("");
    }
    if (isTreeView()) {
      this.infoLabel.setText(DocumentMessages.count(selCount, "item") + " selected");
    } else {
      this.infoLabel.setText(DocumentMessages.count(selCount, "document") + " selected");
    }
  }

  protected int validateLimit(final List<DocumentAttribute> docList) {
    return MaskingHelpers.executeQuery(getConnection(), resultSet, docList);
  }

  /**
   * Slices documents from the cache at the given offset and limit, wraps them in a hidden
   * container, updates inline messages and hands the container to the view. pageOffset is set
   * before numberEntries because numbering starts from it, and the range label is updated after
   * setInput because countOnPage reads the view's new container. Returns the number of documents
   * shown.
   */
  protected int displayPage(int offset, int limit) {
    final List<DocumentAttribute> docList = this.addedDocuments.getPage(offset, limit);
    validateLimit(docList);
    final DocumentContainer all = DocumentContainer.create
      (getConnection(), getDatabase(), getCollection());
    all.setVisible(false);
    all.setDocuments(docList);
    this.messageManager.update(all, this.viewPane);
    this.pageOffset = offset;
    numberEntries(all);
    this.viewPane.setInput(all);
    updateDocumentRangeLabel(offset);
    updateToolbarState();
    final NumberFormat nf = NumberFormat.getIntegerInstance();
    nf.setGroupingUsed(true);
    this.infoLabel.setText("Displaying " + nf.format(docList.size())
      + DocumentMessages.suffix(" document", docList.size()));
    this.resultShown = true;
    return docList.size();
  }

  /**
   * Paging buttons follow the offset and the last-page test. The lock item stays disabled while
   * the connection forces a lock, and is enabled when no connection exists.
   */
  @Override
  public void updateToolbarState() {
    // Set the enabled state of the toolbar for the new page
    SwtUtils.setEnabled(this.firstPageItem, this.pageOffset > 0);
    SwtUtils.setEnabled(this.prevPageItem, this.pageOffset > 0);
    SwtUtils.setEnabled(this.nextPageItem, !this.isLastPage());
    final MongoServerConnection connection = getConnection();
    if (null != connection) {
      final ConnectionSettings settings = connection.getSettings();
      SwtUtils.setEnabled(this.lockItem, !settings.isForceLock());
    } else {
      SwtUtils.setEnabled(this.lockItem, true);
    }
    // Enable the 'view type' (e.g. tree, table, JSON) dropdown button so the user can view the results.
    SwtUtils.setControlEnabled(this.viewTypeCombo, true);
    SwtUtils.setEnabled(this.viewOptionsItem, true);
  }

  /**
   * Names each result document by its position in the whole result, optionally followed by its
   * _id; null and user-inserted documents are skipped and don't use a number. With pageOffset 40
   * the first document is named "(41)" plus its formatted _id when it has one.
   */
  protected void numberEntries(final DocumentContainer all) {
    if (all == null) {
      return;
    }
    int number = this.pageOffset;
    for (final DocumentAttribute document : (List<DocumentAttribute>) all.getDocuments()) {
      if ((document == null) || document.added) {
        continue;
      }
      number++;
      document.setName('(' + String.valueOf(number) + ')'
          + (document.hasChild("_id") ? " {_id : "
          + this.jsonFormatter.format(document.getId()) + '}' : ""));
    }
  }

  /**
   * Result documents on the page: the container size minus the documents the user inserted. A
   * container of 12 with 2 inserted gives 10; no container gives 0.
   */
  protected int countOnPage() {
    final DocumentContainer container = currentContainer();
    if (container == null) {
      return 0;
    }
    return container.size() - this.documentsAddedOnPage.size();
  }

  /**
   * Shows a one-based range with US grouping. Offset 40 with 10 documents gives "Documents 41 to
   * 50", and with 2 inserted documents " (+ 2 added)" follows; an empty page shows "-- to --".
   */
  protected void updateDocumentRangeLabel(final int offset) {
    if (SwtUtils.isNullOrDisposed(this.statusLabel)) {
      return;
    }
    final int count = countOnPage();
    final StrBuilder text = new StrBuilder();
    text.append("Documents ");
    if (count > 0) {
      text.append(NumberFormat.getNumberInstance(Locale.US).format(offset + 1))
          .append(" to ")
          .append(NumberFormat.getNumberInstance(Locale.US)
              .format(offset + count));
    } else {
      text.append("-- to --");
    }
    if (!this.documentsAddedOnPage.isEmpty()) {
      text.append(" (+ ")
          .append(NumberFormat.getNumberInstance(Locale.US)
              .format(this.documentsAddedOnPage.size()))
          .append(" added)");
    }
    this.statusLabel.setText(text.toString());
    this.statusLabel.getParent().layout(true, true);
  }

  /**
   * Inserted documents are not part of the result, so leaving the page would hide them. Any answer
   * other than the first button keeps the current page. Cached ranges are shown directly with the
   * elapsed timer reset, since no query ran; other ranges are requested.
   */
  protected void showPage(int pageStart, int pageSize) {
    if (!this.documentsAddedOnPage.isEmpty()) {
      final int result = MessageDialogs.showChoice(getShell(), "Added Documents",
        "You have manually added documents on this page. These documents "
          + "have been written to your collection.\n\n"
          + "Note that these newly added documents were not part of your "
          + "current result set and will not be shown again here when you "
          + "move away from the current page.",
        2, new String[]{IDialogConstants.OK_LABEL, "Stay On Page"}, 0);
      if (result != 0) {
        return;
      }
      this.documentsAddedOnPage.clear();
    }
    if (this.addedDocuments.contains(pageStart, pageSize)) {
      displayPage(pageStart, pageSize);
      this.elapsedTimer.reset(Duration.ZERO, false);
      this.viewPane.restoreViewState();
    } else {
      requestPage(pageStart, pageSize);
    }
  }

  protected boolean isCursorOpen() {
    return this.resultSet != null && this.resultSet.isCursorOpen();
  }

  /**
   * Returns the fetched count of documents, or -1 while no result cursor is open.
   *
   * @return the number of documents
   */
  protected int getFetchedCount() {
    if ((this.resultSet != null) && this.resultSet.isCursorOpen()) {
      return this.resultSet.getFetchedCount();
    }
    return -1;
  }

  @Override
  public void onQueryResult(final DocumentQueryResult result, boolean showCount) {
    if (isDisposed()) {
      return;
    }
    if (!result.belongsTo(this.currentRequest)) {
      Logger.debug("Discarding cancelled result for " + result);
      return;
    }
    applyQueryResult(result, CountVisibility.of(showCount));
  }

  /**
   * Shows a result that no request of this panel placed (a fixed document or list): it becomes the
   * panel's result set and its first page is shown. A new result set has no selection, so
   * clearSelection changes nothing here.
   */
  public void showResultSet(final DocumentQueryResult result, final boolean clearSelection) {
    if (isDisposed()) {
      return;
    }
    applyQueryResult(result, CountVisibility.SHOW_COUNT);
  }

  /**
   * Stores the result even when it is null and forgets inserted documents. A null result shows
   * page 0 of the cache with a zero-count message; on macOS the tree is laid out again afterwards.
   */
  private void applyQueryResult(final DocumentQueryResult result, CountVisibility visibility) {
    this.resultSet = result;
    this.documentsAddedOnPage.clear();
    if (result == null) {
      showCountState(visibility);
    } else {
      applyResultSet(result);
    }
    layoutMacTree();
  }

  /**
   * With count visibility on, the info label states zero documents and marks the result as shown
   * so clearStatus keeps that text.
   */
  private void showCountState(CountVisibility visibility) {
    displayPage(0, this.pageSize);
    if (visibility.showsCount()) {
      this.infoLabel.setText("0 documents in result");
      this.resultShown = true;
    }
  }

  /**
   * The table remembers the query's filter, the cache is filled with the result's documents and
   * total count, and the page at the result's own offset is shown before the duration is recorded.
   */
  private void applyResultSet(final DocumentQueryResult result) {
    final QueryState state = result.getQueryState();
    if (state != null) {
      this.viewPane.getTableView().rememberQuery(state.getFilter());
    }
    this.addedDocuments.fill(result.getContainer().getDocuments(),
      result.getTotalCount());
    displayPage(result.getOffset(), this.pageSize);
    updateQueryDuration(result.getDuration());

    if (this.persistViewType) {
      this.viewPane.restoreViewState();
    }
  }

  /**
   * A null duration leaves the elapsed timer unchanged; otherwise the previous query time, when
   * known, is set before the new duration and the current time.
   */
  private void updateQueryDuration(final Duration duration) {
    if (duration == null) {
      return;
    }

    if (this.queryTime != null) {
      this.elapsedTimer.setPreviousTime(this.queryTime);
    }
    this.elapsedTimer.setDuration(duration);
    this.elapsedTimer.setTime(LocalDateTime.now());
  }

  /**
   * On macOS the nearest TabContent ancestor is laid out again after a tree result arrives.
   */
  private void layoutMacTree() {
    // Only macOS tree results are handled; the loop walks up the widget parents until the first
    // TabContent and does nothing when none is found.
    final DocumentsViewType viewType = this.viewPane.getViewType();
    if (!PlatformUtils.isMac() || !DocumentsViewType.TREE.equals(viewType)) {
      return;
    }
    TabContent root = null;
    Control parent = this.viewPane.getParent();
    while (parent != null) {
      if (parent instanceof TabContent) {
        root = (TabContent) parent;
        break;
      }
      parent = parent.getParent();
    }
    if (root != null) {
      root.layout(true, true);
    }
  }

  /**
   * Runs the interface default with the given result, then re-applies the panel's own current
   * result set with counts shown.
   */
  @Override
  public void resetView(final DocumentQueryResult result) {
    DocumentsViewCallback.super.resetView(result);
    if (isDisposed()) {
      return;
    }
    applyQueryResult(this.resultSet, CountVisibility.SHOW_COUNT);
  }

  /**
   * The countdown is cancelled before the default error handling, and the result set is closed
   * afterwards.
   */
  @Override
  public void onQueryError(final DocumentQueryResult result, final Throwable e) {
    TimerScheduler.cancelCountdown(this.timerTask);
    DocumentsViewCallback.super.onQueryError(result, e);
    notifyQueryDone();
  }

  protected void notifyQueryDone() {
    if (this.resultSet != null) {
      this.resultSet.close();
    }
  }

  public void setQueryDuration(final Duration queryDuration) {
    this.queryDuration = queryDuration;
  }

  public Duration getQueryDuration() {
    return this.queryDuration;
  }

  public void setQueryTime(final LocalDateTime queryTime) {
    this.queryTime = queryTime;
  }

  @Override
  public void onDocumentUpdated(final DocumentNode node) {
    if (isDisposed()) {
      return;
    }
    // Only the view is refreshed; the page cache is not changed.
    this.viewPane.refreshNode(node);
  }

  /**
   * Stops silently when read-only or disposed. Only fields inside a MessageNode are handled. The
   * neighbour is looked up before removal, using sorted siblings when the tree shows fields
   * alphabetically, so the selection moves to the entry shown next.
   */
  @Override
  public void onDocumentRemoved(final DocumentNode node) {
    if (checkWritable("document modification")) {
      return;
    }
    if (isDisposed()) {
      return;
    }
    DocumentNode neighbour;
    final DocumentNode parentNode = node.getParent();
    if (parentNode != null && parentNode instanceof MessageNode) {
      final MessageNode parent = (MessageNode) parentNode;
      if (this.viewPane.isTreeView()) {
        if (this.viewPane.getTreeView().getFieldOrder() == SortOrder.Alphabetical) {
          neighbour = parent.getNextSortedSibling(node);
        } else {
          neighbour = parent.getNextSibling(node);
        }
      } else {
        neighbour = parent.getNextSibling(node);
      }
      parent.removeChild(node);
      onDocumentEvent(parent, ChangeKind.FIELD_REMOVED);
      this.viewPane.selectNode(neighbour);
    }
  }

  @Override
  public void onDocumentEvent(final DocumentNode node, final ChangeKind kind) {
    if (isDisposed()) {
      return;
    }
    this.viewPane.nodeChanged(node, kind);
  }

  @Override
  public void onFieldChanged(final DocumentAttribute doc) {
    if (isDisposed()) {
      return;
    }
    // The controller returns null when no reload was started; then nothing else happens. Otherwise
    // the request is not kept as lastQuery and an immediate status runs until clearStatus.
    final RequestHandle request = this.controller.reload(getConnection(), this.database, this.collection, doc, this);
    if (request == null) {
      return;
    }
    this.enableUi = false;
    setCurrentRequest(request);
    startStatus("Refreshing document", true, false);
    this.statusPending = true;
    this.countPending = true;
  }

  /**
   * Dropped after the panel or its display is disposed, so posted work never touches dead widgets.
   */
  @Override
  public void asyncExecOnUiThread(final Runnable runnable) {
    if (isDisposed()) {
      return;
    }
    if (getDisplay().isDisposed()) {
      return;
    }
    getDisplay().asyncExec(runnable);
  }

  @Override
  public void showError(final String title, final String message) {
    // Status is cleared before the dialog, so the panel is usable again even when no message is
    // shown.
    SwtUtils.runAsync(() -> {
      if (isDisposed()) {
        return;
      }
      clearStatus();
      // An empty message is not reported.
      if (Strings.isNullOrEmpty(message)) {
        return;
      }
      MessageDialogs.showInfo(getShell(), title, message);
    });
  }

  @Override
  public void showConfirm(final String title, final String message,
			  boolean mustRefresh) {
    // With mustRefresh the user may choose to reload the page; choosing the first button calls
    // refresh.
    SwtUtils.runAsync(() -> {
      if (isDisposed()) {
	return;
      }
      clearStatus();
      if (Strings.isNullOrEmpty(message)) {
	return;
      }
      if (mustRefresh) {
	int result = MessageDialogs.showChoice(getShell(), title, message + "\n\nWould you like to refresh your view?",
				      2, new String[] {"Refresh View", IDialogConstants.CLOSE_LABEL}, 0);
	if (result == 0) refresh();
      }
      else MessageDialogs.showInfo(getShell(), title, message);
    });
  }
  
  @Override
  public void showFailure(final String title, final Throwable e) {
    // A null error only clears the status. The first dialog button refreshes the view; an empty
    // title falls back to "Operation Failed".
    SwtUtils.runAsync(() -> {
      if (isDisposed()) {
        return;
      }
      clearStatus();
      if (e == null) {
        return;
      }
      final int result =
        DetailsDialog.showMessage(
          getShell(),
          Strings.isNullOrEmpty(title) ? "Operation Failed" : title,
          ErrorText.describe("", e),
          DetailsDialog.builder()
            .setSeverity(MessageDialogIcon.ERROR)
            .setButtons("Refresh View", IDialogConstants.CLOSE_LABEL));
      if (result == 0) {
        refresh();
      }
    });
  }
  
  /**
   * Listeners run on the UI thread each time clearStatus runs, and are never removed.
   */
  public void addRefreshListener(Runnable r) {
    this.refreshListeners.add(r);
  }

  /**
   * Central end of every operation, posted to the UI thread. Order matters: the paging items are
   * enabled, refresh listeners run, a delayed presenter is interrupted and the sequence bumped so
   * a queued presentStatus is ignored. The progress area is then collapsed and the flags reset.
   * The request is cleared last so setCurrentRequest can still keep its query as lastQuery.
   */
  @Override
  public void clearStatus() {
    SwtUtils.runAsync(() -> {
        if (isDisposed()) {
          return;
        }
        updateToolItems(true);

        refreshListeners.forEach(r -> r.run());

        if (this.statusThread != null) {
          this.statusThread.interrupt();
        }
        ++this.statusSequence;
        // A shown result summary stays; a status text without a result is blanked.
        if (!this.resultShown) {
          this.infoLabel.setText("");
        }
        if (this.progressBar != null) {
          this.progressBar.dispose();
          this.progressBar = null;
        }
        if (this.timerTask != null) {
          TimerScheduler.cancelCountdown(this.timerTask);
        }
        final GridData pgd = (GridData) this.progressPanel.getLayoutData();
        pgd.widthHint = 0;
        this.progressPanel.setLayoutData(pgd);
        this.progressPanel.setVisible(false);
        this.progressToolBar.setVisible(false);
        this.bottomPanel.layout(true);
        this.statusPending = false;
        this.countPending = false;
        this.busy = false;
        this.exportJob = null;
        restoreActions();
        setCurrentRequest((RequestHandle) null);
    });
  }

  @Override
  public void setRequest(final RequestHandle request) {
    // Same as setCurrentRequest; required by the task interface.
    setCurrentRequest(request);
  }

  @Override
  public RequestHandle getCurrentRequest() {
    return this.currentRequest;
  }

  /**
   * Clearing a request saves its query state as lastQuery only when enableUi is true and the state
   * exists; enableUi is reset to true on every clear. A count started in dialog mode therefore
   * does not replace lastQuery.
   */
  @Override
  public void setCurrentRequest(final RequestHandle request) {
    // when the request is cleared, remember the query of the last placed request
    if (request == null && this.currentRequest != null) {
      if (this.enableUi) {
        if (this.currentRequest.getQueryState() != null) {
          this.lastQuery = this.currentRequest.getQueryState();
        }
      }
      this.enableUi = true;
    }
    this.currentRequest = request;
  }

  /**
   * Gets current request's query state. If query is already cleared, the last one is taken.
   *
   * @return query state
   */
  public QueryState getSearchState() {
    return (this.currentRequest != null
      ? this.currentRequest.getQueryState() : this.lastQuery);
  }

  @Override
  public void showErrorDialog(final String title, final String message,
                              final Throwable e) {
    this.showErrorDialog(title, message, e, ErrorContext.empty());
  }

  public void showErrorDialog(final String title, final String message,
                              final Throwable e, final ErrorContext severity) {
    SwtUtils.runAsync(() -> {
      if (isDisposed()) {
        return;
      }
      // A null context becomes an empty one before the dialog is built.
      final ErrorContext effectiveSeverity = severity == null ? ErrorContext.empty() : severity;
      MessageDialogs
        .showErrorInfo(getShell(), title, new ErrorDescriptor(message, e, () -> effectiveSeverity));
    });
  }

  @Override
  public void showMessage(final String title, final String message) {
    SwtUtils.runAsync(() -> {
      if (isDisposed()) {
        return;
      }
      MessageDialogs.showInfo(getShell(), title, message);
    });
  }

  /**
   * Formats the count with US grouping and a noun matching the count, e.g. 1234 becomes "1,234"
   * followed by the plural noun. The second button copies the plain number without grouping.
   */
  private void showCountDialog(final CountResult countResult) {
    if (isDisposed()) {
      return;
    }
    final long count = countResult.getCount();
    final String title = "Document Count";
    final String message =
      NumberFormat.getNumberInstance(Locale.US).format(count)
      + ' ' + DocumentMessages.noun("document", count)
      + " found matching your search criteria";

    final int result = MessageDialogs.showChoice(getShell(), "Document Count", message,
      2, new String[]{"&OK", "&Copy Value To Clipboard"}, 0);
    if (result == 1) {
      ClipboardUtil.copyText(Long.toString(count));
    }
    // else, just close the dialog.
  }

  /**
   * The rollback puts the field's previous value back before the node is redrawn.
   */
  @Override
  public void reportValueFailure(final DocumentNode node, final Object value,
                                 final Throwable error) {
    if (reportError(node, error, new ErrorSpec("Update error",
      "Couldn't store value in field '%s'", () -> node.setValue(value)))) {
      clearStatus();
    }
  }

  @Override
  public void reportFailure(final DocumentNode node, final String name,
                            final Throwable error) {
    if (reportError(node, error, new ErrorSpec("Rename error",
      "Couldn't rename field to '%s'", () -> node.setName(name)))) {
      clearStatus();
    }
  }

  /**
   * Returns false only after dispose. Otherwise it shows the error with the node path in the
   * message, runs the rollback, refreshes the node and returns true so the caller clears the
   * status.
   */
  private boolean reportError(final DocumentNode node, final Throwable error,
                              final ErrorSpec spec) {
    if (isDisposed()) {
      return false;
    }
    MessageDialogs.showThrowableError(getShell(), spec.title(), String.format(spec
      .getFormat(), node.getPath()), error);
    spec.getRollback().run();
    this.viewPane.refreshNode(node);
    return true;
  }

  /**
   * The new document takes the old document's display name, which holds its page number, and
   * replaces it in both the cache and the view before the inline messages are updated.
   */
  @Override
  public void onFieldRenamed(DocumentAttribute oldField, DocumentAttribute newField) {
    if (isDisposed()) {
      return;
    }
    newField.setName(oldField.getName());
    this.addedDocuments.replace(oldField, newField);
    this.viewPane.replaceDocument(oldField, newField);
    this.messageManager.update(currentContainer(), this.viewPane);
  }

  public void onFieldAdded(DocumentAttribute newField) {
    if (isDisposed()) {
      return;
    }
    // Refreshes the range label so the "(+ n added)" suffix counts the new document.
    this.viewPane.addDocument(newField);
    updateDocumentRangeLabel(this.pageOffset);
  }

  public DocumentContainer currentContainer() {
    // Null before viewPane exists; callers such as countOnPage treat that as an empty page.
    if (this.viewPane == null) {
      return null;
    }
    return this.viewPane.getContainer();
  }

  @Override
  public void refresh() {
    if (isDisposed()) {
      return;
    }
    // Passes the page size and page offset to the onPageChanged hook.
    onPageChanged(this.pageSize, this.pageOffset);
  }

  /**
   * Refused when read-only or busy. A JSON array is split into documents that are each submitted,
   * with null entries skipped. A parse error shows its line and column and restores the actions
   * disabled at submit.
   */
  @Override
  public void insertDocument() {
    final String context = "adding a new document";
    if (checkWritable(context)) {
      return;
    }
    if (isBusy()) {
      return;
    }
    final InsertDocumentDialog dialog = new InsertDocumentDialog(getShell(), this::validateJson, true);
    dialog.onSubmit((Consumer<String>) jsonFromDialog -> {
      disableActions();
      var parser = new ProjectionParser();
      try {
        if (parser.isArray(jsonFromDialog)) {
          List<DocumentAttribute> list = parser.parseAll(jsonFromDialog, true).stream()
            .filter(Objects::nonNull)
            .toList();
          for (int i = 0; i < list.size(); i++) {
            submitDocument(list.get(i), new TextValue(jsonFromDialog), dialog);
          }
        } else {
          submitDocument(parser.parse(jsonFromDialog, true), new TextValue(jsonFromDialog), dialog);
        }
      } catch (ConversionException e) {
        MessageDialogs.showInfo(getShell(), "JSON Parse Error",
          e.getMessage() + " at line " + e.getLine() + ", col " + e.getColumn());
        restoreActions();
      }
    });
    dialog.open();
  }

  /**
   * Resets the failure flag for this document; a started insert shows a delayed status, otherwise
   * the actions are restored.
   */
  private void submitDocument(DocumentAttribute newDocument, TextValue jsonFromDialog, InsertDocumentDialog dialog) throws ConversionException {
    this.insertFailed = false;
    if (insertDocument(newDocument, jsonFromDialog.value(), dialog)) {
      showStatus("Adding document");
    } else {
      restoreActions();
    }
  }

  /**
   * The controller reports back asynchronously and the handler runs on the UI thread. On success
   * the document is marked as inserted, named "(added)" with its _id, put into the page and the
   * inserted list, and shown. On failure, only the first error of a batch reopens the input
   * dialog. Status is cleared either way.
   */
  public boolean insertDocument(final DocumentAttribute newDocument,
                                final String json,
                                final InsertDocumentDialog jsonInputDlg)
    throws ConversionException {
    return this.controller.insert(getConnection(), this.database, this.collection, newDocument,
      (BiConsumer<Throwable, DocumentAttribute>) (e, document) -> asyncExecOnUiThread(() -> {
        if (isDisposed()) {
          return;
        }
        if (e == null) {
          document.added = true;
          final DocumentNode id = document.getId();
          final String info = "{_id : "
            + this.jsonFormatter.format(id) + '}';
          document.setName("(added) " + info);
          currentContainer().addDocument(document);
          onFieldAdded(document);
          this.documentsAddedOnPage.add(document);
          updateDocumentRangeLabel(this.pageOffset);

          jsonInputDlg.setResult(json, "Added document " + info);
          viewPane.showNode(document);
        } else if (!this.insertFailed) {
          this.insertFailed = true;
          jsonInputDlg.setResult(null, "Failed to insert document");
          showErrorDialog("Failed to insert document", ErrorText.describe("", e), e);
          jsonInputDlg.setJson(jsonInputDlg.getJson());
          jsonInputDlg.open();
        }
        clearStatus();
      }));
  }

  /**
   * Refused while busy; reloads the document that holds the selected node.
   */
  @Override
  public void refreshDocument() {
    if (isBusy()) {
      return;
    }
    final DocumentNode selection = this.viewPane.getSelectedDocumentNode();
    if (selection == null) {
      return;
    }
    onFieldChanged(selection.getDocument());
  }

  @Override
  public void deleteDocument() {
    this.pageActions.deleteDocument();
  }

  /**
   * The editor returns true when it started an update, which then shows a status naming the field
   * path.
   */
  @Override
  public void editValue() {
    applyToField(Feature.EDIT_VALUE_TYPE, new StringValue("Editing value of"),
      node -> DocumentFieldEditor.editValue(newEditorContext(), node, getDefaultQuery()));
  }

  /**
   * Only ObjectId fields ask for a target collection; a cancelled dialog or an empty database or
   * collection choice stops before anything is saved. The chosen target is remembered per field
   * path, and the document is then opened for any field type.
   */
  @Override
  public void followReference() {
    if (!PermissionChecker.checkFeature(getShell(), Feature.FOLLOW_REFERENCE)) {
      return;
    }
    final DocumentNode node = this.viewPane.getSelectedNode();
    if (node == null) {
      return;
    }
    if (node.getType() == FieldType.OBJECT_ID) {
      final CollectionRef ref = referenceResolver.loadTarget(getConnection(),
        this.database, this.collection, node.getPath());
      final String db = ref.database();
      final String coll = ref.collection();
      final ReferenceTargetDialog dialog = new ReferenceTargetDialog(getShell(),
        getConnection(), this.jsonFormatter.formatValue(node.getValue()), db, coll);
      final int result = dialog.open();
      if (result != 0) {
        return;
      }
      final String selDbName = dialog.getSelectedDatabase();
      final String selCollName = dialog.getSelectedCollection();
      if (selDbName.isEmpty() || selCollName.isEmpty()) {
        return;
      }
      // update the reference target
      referenceResolver.saveTarget(getConnection(), this.database,
        this.collection, node.getPath(), selDbName, selCollName);

    }
    openDocument(node);
  }

  /**
   * Opens the document the field refers to.
   */
  protected void openDocument(final DocumentNode node) {
    Object jsonVal;
    String targetDatabase;
    String targetCollection;
    // If the value is a DBRef, the target is taken from the reference itself
    if (node.getType() == FieldType.DBREF) {
      final DbRefParts parts = DbRefParts.resolve(node);
      jsonVal = parts.id;
      targetDatabase = (String) parts.database;
      targetCollection = (String) parts.collection;
      // if the database hasn't been resolved the selected one is used
      if ((targetDatabase == null) || targetDatabase.trim().isEmpty()) {
        targetDatabase = this.database;
      }
    } else {
      final CollectionRef ref = referenceResolver.loadTarget(getConnection(),
        this.database, this.collection, node.getPath());
      jsonVal = node.getValue();
      targetDatabase = ref.database();
      targetCollection = ref.collection();
    }
    ReferenceOpener.get().open(this, getConnection(), targetDatabase, targetCollection, jsonVal);
  }

  /**
   * Defaults for panels without their own query: an empty query string and zero limits. Subclasses
   * override them.
   */
  public String getDefaultQuery() {
    return "";
  }

  /**
   * Defaults to the query string returned by getDefaultQuery.
   */
  protected String getDefaultProjection() {
    return getDefaultQuery();
  }

  public int getInitialLimit() {
    return 0;
  }

  protected int getFieldLimit() {
    return getInitialLimit();
  }

  public int getMaxLimit() {
    return 0;
  }

  protected int getDocumentLimit() {
    return getMaxLimit();
  }

  protected void showException(Exception e) {
    MessageDialogs.showException(getShell(), "Error", e);
  }

  /**
   * Sequence: the writable check, an edit record, a filter built from the selected documents' ids,
   * and the dialog. Update JSON is then validated, an empty query needs an explicit confirmation
   * because it matches every document, and both parts are parsed. The update runs only when
   * parsing succeeds.
   */
  @Override
  public void openUpdateDialog(final boolean isSearch) {
    if (checkWritable("document modification")) {
      return;
    }
    recordEdit();
    final String selection = QueryStringBuilder.buildIdFilter(this.viewPane.getSelectedDocuments(), this.controller);
    HistoryEntry entry = ExecutorFactory
      .forCollection(getConnection(), this.database, this.collection).historyEntry();
    final QueryDialog dialog = createQueryDialog(SearchMode.of(isSearch),
      new OptionalText(selection), entry);
    if (dialog.open() != Window.OK) {
      return;
    }
    if (!validateUpdateJson(new TextValue(dialog.getUpdate()))) {
      return;
    }
    if (!confirmEmpty(new TextValue(dialog.getQuery()),
      new ConfirmSpec("Update Documents",
        "You have specified an empty update query. "
          + "This will update all documents in your collection!",
        "Update all documents"))) {
      return;
    }
    final Optional<ParsedUpdate> maybeQuery = parseUpdate(
      new UpdateQuery(new TextValue(dialog.getQuery()),
        new TextValue(dialog.getUpdate())));
    if (maybeQuery.isPresent()) {
      runUpdate(dialog, maybeQuery.get(), entry);

    }
  }

  /**
   * Constructs a <code>QueryDialog</code>.
   *
   * @param mode      whether the search query is preselected
   * @param selection the selected document
   * @param entry     the history entry
   * @return an instance of <code>QueryDialog</code>
   */
  private QueryDialog createQueryDialog(final SearchMode mode,
                                        final OptionalText selection, HistoryEntry entry) {
    // The dialog is told whether the server is at least 4.2. The focus goes to the search query
    // when asked; otherwise it goes to the selection when one exists.
    final QueryDialog dialog = new QueryDialog(getShell(),
      this::validateJson, getConnection().isAtLeast(ServerVersion.of(4, 2, 0)), true, entry);
    dialog.setProjection(getDefaultProjection());
    dialog.setSelection(selection.value());
    if (mode.preselectsSearchQuery()) {
      dialog.setFocus(QueryFocus.SEARCH_QUERY);
    } else if (!selection.isEmpty()) {
      dialog.setFocus(QueryFocus.SELECTION);
    }
    final List<DocumentAttribute> list2 = this.viewPane.getSelectedDocuments();
    if (list2.isEmpty()) {
      dialog.setUpdate("{ $set: {} }");
    }
    // The update text is built from the selected documents and the selected node.
    dialog.setUpdate(QueryStringBuilder.buildSetUpdate(new ArrayList<DocumentNode>(list2),
      this.viewPane::getSelectedNode, this.controller));
    return dialog;
  }

  /**
   * Rejects JSON that doesn't parse, showing line and column, and rejects an empty update.
   */
  private boolean validateUpdateJson(final TextValue text) {
    try {
      validateJson(text.value(), true);
    } catch (final ConversionException e) {
      MessageDialogs.showInfo(getShell(), "JSON Validation",
        "Update JSON is not valid:\n\n" + e.getMessage()
          + " at line " + e.getLine() + ", col " + e.getColumn());
      return false;
    }
    if (JsonText.isEmpty(text.value())) {
      MessageDialogs.showInfo(getShell(),
        "Update Documents", "No update details were specified.");
      return false;
    }
    return true;
  }

  /**
   * Both query and update are parsed with Mongo syntax allowed and turned into BSON documents. A
   * parse error is shown and yields an empty Optional.
   */
  private Optional<ParsedUpdate> parseUpdate(final UpdateQuery updateQuery) {
    try {
      return Optional.of(new ParsedUpdate(
        JsonDocumentReader.toDocument(new ProjectionParser().parse(updateQuery.getQuery().value(), true)),
        JsonDocumentReader.toDocument(new ProjectionParser().parse(updateQuery.getUpdate().value(), true))));
    } catch (final ConversionException e) {
      MessageDialogs.showInfo(getShell(), "Parse Error",
        "Invalid update JSON: " + e.getMessage() + " at line "
          + e.getLine() + ", col " + e.getColumn());
      return Optional.empty();
    }
  }

  /**
   * Executes an update command.
   *
   * @param dialog  the query dialog to obtain further options from
   * @param context the query and update as returned by the dialog
   * @param entry   the history entry
   */
  private void runUpdate(QueryDialog dialog, final ParsedUpdate context,
                         HistoryEntry entry) {
    final Document query = context.getQuery();
    final Document update = context.getUpdate();

    Consumer<String> success = s -> runAfterRefresh(() ->{
        MessageDialogs.showInfo(getShell(), "Update Documents", s);
    });

    BiConsumer<String, Throwable> errorCallback = (msg, e) -> runAfterRefresh(() ->
          MessageDialogs.showThrowableError(getShell(), "Update Documents",
            msg, e));

    boolean upsert = dialog.isUpsert();
    boolean updateMany = dialog.isMulti();
    boolean verbose = dialog.isVerbose();
    HistoryRecord history = new HistoryRecordBuilder()
      .connection(getConnection())
      .database(getDatabase())
      .collection(getCollection())
      .operation(HistoryOperation.Update)
      .scope(QueryScope.SomeQuery)
      .query(query)
      .update(update)
      .upsert(upsert)
      .readOnly(isReadOnly())
      .verbose(verbose)
      .multi(updateMany)
      .build();

    AsyncTasks
      .supply(() -> {
        Optional<HistoryItem> historyItem = (Optional<HistoryItem>) AsyncTasks
          .await(HistoryRecorder.begin(history, Optional.of(entry)));

        UpdateResult result = (UpdateResult) AsyncTasks
          .await(this.controller.update(getConnection(), this.database, this.collection, query, update, upsert,
            updateMany, verbose));
        historyItem.ifPresent(item -> HistoryRecorder.finish(history, item, result));
        return result;
      })
      .handle((result, e) -> {
        if (e != null) {
          errorCallback.accept("Failed to update documents", e);
        } else {
          success.accept(result.getModifiedCount() + " documents updated.");
        }
        return null;
      });

    // Immediate status. statusPending stays false, so disposing the panel won't cancel the update
    // through the current request.
    startStatus("Updating documents", true, false);
    this.statusPending = false;
  }

  /**
   * Posted to the UI thread: clears the status, reloads the page, then runs the given dialog code,
   * so the dialog appears over fresh results.
   */
  void runAfterRefresh(final Runnable r) {
    SwtUtils.runAsync(() -> {
      if (isDisposed()) {
        return;
      }
      clearStatus();
      refresh();
      r.run();
    });
  }

  /**
   * Checks if the passed JSON construct is empty, and if yes displays a confirm dialog.
   *
   * @return false if it is empty and confirm dialog has been cancelled
   */
  boolean confirmEmpty(final TextValue text,
                       final ConfirmSpec spec) {
    // Non-empty JSON passes without asking; empty JSON needs the custom confirmation button.
    if (!JsonText.isEmpty(text.value())) {
      return true;
    }
    return MessageDialogs.confirmCustomYes(getShell(), spec.title(),
      spec.getMessage(), spec.getConfirmLabel());
  }

  @Override
  public void openRemoveDialog(boolean hasId) {
    this.pageActions.deleteByQuery(hasId);
  }

  /**
   * Each view's search feature is checked only when that view is showing. The first argument to
   * show is false only when replace is requested and the replace part is already shown.
   */
  @Override
  public void toggleSearch(final boolean showReplace) {
    if (isTableView() && !PermissionChecker
      .verifyFeature(getShell(), Feature.TABLE_VIEW_SEARCH)) {
      return;
    }
    if (isTreeView() && !PermissionChecker
      .verifyFeature(getShell(), Feature.TREE_VIEW_SEARCH)) {
      return;
    }
    final SearchBar searchBar = this.viewPane.getSearchBar();
    if (searchBar != null) {
      searchBar.show(!showReplace || !searchBar.isReplaceShown(), false);
    }
  }

  @Override
  public void renameField() {
    applyToField(Feature.RENAME_FIELD, new StringValue("Renaming field"),
      node -> DocumentFieldEditor.renameField(newEditorContext(), node,
        getDefaultQuery()));
  }

  /**
   * Permission, writability and busy checks come first, then the selection. The predicate returns
   * true when the editor started an asynchronous change, and only then is a status shown with the
   * action text and field path.
   */
  private <D extends DocumentNode> void applyToField(
      final Feature feature, final StringValue action,
      final Predicate<D> pred) {
    if (!checkFeature(feature)) {
      return;
    }
    final D node = (D) this.viewPane.getSelectedNode();
    if (node == null) {
      return;
    }
    recordEdit();

    if (pred.test(node)) {
      showStatus(action.value() + " '" + node.getPath() + "'");
    }
  }

  /**
   * Bundles the connection, namespace, this panel as the view, the shell, the controller and the
   * formatter for the field editors.
   */
  private DocsViewConfig newEditorContext() {
    return DocsViewConfig.builder()
      .setConnection(getConnection())
      .setDatabase(this.database)
      .setCollection(this.collection)
      .setView(this)
      .setShell(getShell())
      .setController(this.controller)
      .setOptions(this.jsonFormatter)
      .build();
  }

  @Override
  public void addField() {
    if (!checkFeature(Feature.ADD_FIELD)) {
      return;
    }
    // A selected leaf is replaced by its parent, so the new field goes into the enclosing object
    // or array.
    DocumentNode node = this.viewPane.getSelectedNode();
    if (node == null) {
      return;
    }
    if (!(node instanceof MessageNode)
          && !(node instanceof DocumentElement)) {
      node = node.getParent();
    }

    recordEdit();
    addFieldFor(node)
        .ifPresent(this::showStatus);
  }

  /**
   * Objects get a new named field; arrays get a new element. An empty result means the editor
   * started nothing, so no status is shown.
   */
  private Optional<String> addFieldFor(final DocumentNode node) {
    if (node instanceof MessageNode) {
      final MessageNode objectNode = (MessageNode) node;
      return Optional.ofNullable(DocumentFieldEditor.editDocumentField(newEditorContext(),
              objectNode, getDefaultQuery()))
              .map(name -> "Adding field '" + name + '\'');
    }
    if (node instanceof DocumentElement) {
      final DocumentElement element = (DocumentElement) node;
      if (DocumentFieldEditor.addElement(newEditorContext(), element)) {
        return Optional.of("Adding element to '" + element.getPath() + '\'');
      }
    }
    return Optional.empty();
  }

  @Override
  public void addElement() {
    if (!checkFeature(Feature.ADD_FIELD)) {
      return;
    }
    recordEdit();

    // Only acts when the table has an array selected.
    final TableResultsView table = this.viewPane.getTableView();
    if (table.getSelectedArray() != null) {
      final DocumentElement element = table.getSelectedArray();
      if (element == null) {
        return;
      }

      if (DocumentFieldEditor.addElement(newEditorContext(), element)) {
        showStatus("Adding element to '" + element.getPath() + '\'');
      }
    }
  }

  @Override
  public void removeField() {
    if (!checkFeature(Feature.REMOVE_FIELD)) {
      return;
    }
    final DocumentNode node = this.viewPane.getSelectedNode();
    if (node == null) {
      return;
    }
    // A whole selected document is deleted as a document instead of as a field.
    if (node instanceof DocumentAttribute) {
      deleteDocument();
      return;
    }
    recordEdit();

    removeFor(node)
        .ifPresent(this::showStatus);
  }

  /**
   * Array items are removed through their parent array. Other fields are removed through a query
   * that uses the default projection, field limit and document limit.
   */
  private Optional<String> removeFor(final DocumentNode node) {
    if (node.isArrayItem()) {
      final DocumentNode parent = node.getParent();
      if (parent instanceof DocumentElement) {
        final DocumentElement element = (DocumentElement) parent;
        if (DocumentFieldEditor.removeElement(newEditorContext(), element, node)) {
          return Optional.of("Removing element " + node.getName() + " from '" + element
            .getPath() + '\'');
        }
      }
      return Optional.empty();
    }
    final ReplaceOptions opts = new ReplaceOptions(
      getDefaultProjection(), getFieldLimit(),
      getDocumentLimit());
    if (DocumentFieldEditor.queryFieldWithOptions(newEditorContext(), node, opts)) {
      return Optional.of("Removing field '" + node.getPath() + '\'');
    }
    return Optional.empty();
  }

  /**
   * Returns the paging panel, which holds all toolbar controls.
   */
  public Composite getToolbarComposite() {
    return this.pagingPanel;
  }

  @Override
  public void deleteSelectedItems() {
    this.pageActions.deleteSelectedItems();
  }

  @Override
  public void removeMultipleDocuments() {
    this.pageActions.deleteSelectedDocuments();
  }

  /**
   * Applies only to an empty cell: a table cell with a selected document but no node. The value
   * type defaults to the column's dominant type, and the new value goes through addDocumentEntry
   * with a history entry.
   */
  @Override
  public void addNewValue() {
    if (!checkFeature(Feature.EDIT_VALUE_TYPE)) {
      return;
    }
    final TableResultsView table = this.viewPane.getTableView();
    final DocumentNode node = table.getSelectedNode();
    final DocumentNode selection = table.getSelectedDocumentNode();
    if (!table.getSelectedColumn().isPresent()) {
      return;
    }
    final DocsTableColumn column = table.getSelectedColumn().get();
    if ((node == null) && (selection != null)) {
      final FieldType type = column.dominantFieldType();
      final FieldPath path = buildFieldPath(column);
      final HistoryEntry entry = ExecutorFactory
        .forCollection(getConnection(), this.database, this.collection).historyEntry();
      final EditValueDialog dialog = new EditValueDialog(getShell(),
        this.jsonFormatter);
      dialog.setHistoryOptions(ExecutorFactory.forCollection(getConnection(), this.database, this.collection));
      // A selection without its own document stands for several documents.
      final boolean multiple = selection.getDocument() == null;
      if (dialog.showEditor(selection, path.getPath(),
        this.jsonFormatter.defaultValue(type), type,
        multiple && (getDefaultQuery() != null),
        multiple) != 0) {
        return;
      }
      final ValueEdit edit = new ValueEdit(selection, path.getParents(), 0,
        path.getName(), dialog.getFieldType(), dialog.getValue(), dialog.getScope());
      addDocumentEntry(edit, entry);
    }
  }

  /**
   * Joins the column's path names with dots and keeps every element except the last as a parent
   * node. A path a, b, c gives path "a.b.c", parents a and b, and name "c".
   */
  private static FieldPath buildFieldPath(final DocsTableColumn column) {
    final StrBuilder path = new StrBuilder();
    final List<DocumentNode> docpath = new ArrayList<>();
    String lastName = "";
    for (final PathElement element : (List<PathElement>) column.getViewPath().getElements()) {
      lastName = element.getName();
      path.append(lastName).append('.');
      docpath.add(new DocumentNode(element.getName(),
        element.getType().orElse(null)));
    }
    path.setLength(path.length() - 1);
    if (!docpath.isEmpty()) {
      docpath.remove(docpath.size() - 1);
    }
    return new FieldPath(path.toString(), docpath, lastName);
  }

  /**
   * Requires the add-field feature and a writable, idle panel. Focus returns to the shell after
   * the dialog. Names containing a dot are rejected, and empty names are ignored.
   */
  @Override
  public void addColumn() {
    if (!checkFeature(Feature.ADD_FIELD)) {
      return;
    }
    final AddColumnDialog tableColumnName = new AddColumnDialog(getShell());

    final int status = tableColumnName.open();
    SwtUtils.restoreFocus(getShell());
    if (status != 0) {
      return;
    }
    final String colName = tableColumnName.getFieldName();
    FieldType typePresumedByUser = tableColumnName.getFieldType();
    if (colName.indexOf('.') >= 0) {
      MessageDialogs.showWarning(getShell(), "Add Table Column",
        "Field names cannot contain a '.'");
      return;
    }
    if ((colName != null) && !colName.isEmpty()) {
      this.viewPane.getTableView().addColumn(colName, typePresumedByUser);
    }
  }

  public void onNoOp() {
  }

  /**
   * Returns the last open child window (or null) and the number of open child windows.
   *
   * @return a pair of the (maybe null) child window and the number of open child windows
   */
  public Pair findSingleOpenChild() {
    ChildWindow openWindow = null;
    int childrenCount = 0;

    // With several open windows, which one ends up in the pair depends on HashMap iteration order.
    for (final ChildWindow value : this.tableViewers.values()) {
      if (value.isOpen()) {
        childrenCount++;
        openWindow = value;
      }
    }
    return new Pair(openWindow, childrenCount);
  }

  /**
   * Opens a JSON viewer for the currently selected document.
   */
  @Override
  public void viewDocument() {
    final DocumentNode selection = this.viewPane.getSelectedDocumentNode();

    if ((selection == null) || (selection.getDocument() == null)) {
      return;
    }
    final DocumentAttribute document = selection.getDocument();
    if (document == null) {
      return;
    }
    if (this.treeViewers.containsKey(document)) {
      this.treeViewers.get(document).getShell().setActive();
      return;
    }

    final ChildDialog viewer = new ChildDialog(getShell(),
      (Function<ExportJsonMode, String>) format -> new MongoConverter()
        .withFormat(format)
        .convert(document, BlobMode.NONE)
        .text,
      () -> this.treeViewers.remove(document));
    this.treeViewers.put(document, viewer);

    viewer.setTitle("Document JSON Viewer");
    viewer.setDocument(document);
    viewer.open();
  }

  /**
   * Opens the JSON editor with an empty range starting at index 0.
   */
  @Override
  public void editDocument() {
    if (checkWritable("document modification"))
      return;
    openJsonEditorWith(
      (Function<DocumentText, IndexRange>) input -> new IndexRange(0, 0)
    );
  }

  /**
   * Refused when read-only. The document needs its root id child; the current version is fetched
   * from the server first, and the helper gets both the fetched document and the one shown. A
   * failed fetch shows an error, or only logs it when the shell is gone.
   */
  @Override
  public void openJsonEditorWith(Function range) {
    if (checkWritable("document modification"))
      return;

    final DocumentNode selection = this.viewPane.getSelectedDocumentNode();

    if ((selection == null)
      || (selection.getDocument() == null)) {
      return;
    }
    final DocumentAttribute document = selection.getDocument();
    if (document == null) {
      return;
    }


    // The id value is read from the document through the formatter before the presence check.
    final Object idValue = document.resolve(this.jsonFormatter);
    if (document.getChild(document.getRootName()) == null) {
      MessageDialogs.showWarning(getShell(), "Document JSON Editor", "No document _id available.");
      return;
    }

    // Delayed status; the pending flags are set after showStatus because startStatus resets
    // statusPending.
    showStatus("Retrieving document...");
    this.statusPending = true;
    this.countPending = true;

    BiConsumer<DocumentAttribute, Throwable> onRetrieved = (retrievedDocument, e) -> {
      clearStatus();
      if (retrievedDocument == null) {
        final Shell shell = getShell();
        if (SwtUtils.isNullOrDisposed(shell)) {
          Logger.error("Couldn't retrieve document to edit");
          return;
        }
        MessageDialogs.showThrowableError(shell, "Document JSON Editor",
          "Couldn't retrieve document to edit", e);
        return;
      }
      this.jsonEditorHelper.open(retrievedDocument, document, range);
    };

    fetchDocument(getConnection(), this.database, this.collection, idValue, onRetrieved);
  }

  /**
   * Reads one document by _id as the panel's current request; the callback gets it (or the error)
   * on the UI thread.
   */
  public void fetchDocument(final MongoServerConnection connection, final String database, final String collection,
                            final Object id, final BiConsumer<DocumentAttribute, Throwable> callback) {
    // enableUi is cleared so the fetch request is not kept as lastQuery.
    final RequestHandle request = this.controller.fetch(connection, database, collection, id, this, callback);
    this.enableUi = false;
    setCurrentRequest(request);
  }
  
  /**
   * Only binary fields are exported, to a file chosen by the user and named after the field by
   * default. Errors and the success message are shown asynchronously, and skipped when the shell
   * is already gone.
   */
  void exportBinaryField() {
    final DocumentNode node = this.viewPane.getSelectedNode();
    if (node == null) {
      return;
    }

    if (node.getType() != FieldType.BINARY) {
      return;
    }

    final Shell shell = getShell();
    String fileName = ((SaveFileDialog) ((SaveFileDialog) new SaveFileDialog(shell, "Select target")
      .filter(FileTypeFilter.ALL_FILES))
      .fileName(node.getName()))
      .open();
    if (fileName == null) {
      return;
    }
    final File file = new File(fileName);
    this.controller.exportBinary(node, file,
      (Consumer<Exception>) e -> showErrorFor(shell, new ErrorMessage("Export File", "Error writing to file"), e),
      () -> {
        if (SwtUtils.isNullOrDisposed(shell)) {
          return;
        }
        shell.getDisplay().asyncExec(() -> {
          if (SwtUtils.isNullOrDisposed(shell)) {
            return;
          }
          MessageDialogs.showInfo(shell, "Export File",
            " Binary field contents exported to "
              + file.getAbsolutePath());
        });
      });
  }

  // Open error dialog with error (runs async)
  private static void showErrorFor(final Shell shell,
                                   final ErrorMessage message, final Throwable e) {
    if (shell.isDisposed()) {
      return;
    }
    shell.getDisplay().asyncExec(new ErrorDialogTask(shell, message, e));
  }
  
  /**
   * Sets status pending to true or false
   */
  public void setStatusPending(final boolean statusPending) {
    this.statusPending = statusPending;
  }

  /**
   * Sets count pending to true or false
   */
  public void setCountPending(final boolean countPending) {
    this.countPending = countPending;
  }

  /**
   * Loads a chosen file into the selected binary field through the controller; selection rules
   * live in findLoadTarget and file-size confirmation in chooseImportFile.
   */
  void loadBinaryField() {
    final Optional<DocumentNode> target = findLoadTarget();
    if (target.isEmpty()) {
      return;
    }
    final DocumentNode node = target.get();

    final Shell shell = getShell();
    Optional<File> selection = chooseImportFile(shell);
    if (selection.isEmpty()) {
      return;
    }
    this.controller.loadBinary(getConnection(), this.database, this.collection, this, node, selection.get(),
      (Consumer<Exception>) e -> showErrorFor(shell,
        new ErrorMessage("Export File", "Error reading from file"), e));

  }

  /**
   * Needs a selected binary field with a parent, that is not a document's _id, and whose parent
   * has a reference value; each failed rule but the first two shows a dialog and logs.
   */
  private Optional<DocumentNode> findLoadTarget() {
    final DocumentNode node = this.viewPane.getSelectedNode();
    if (node == null) {
      return Optional.empty();
    }

    if (node.getType() != FieldType.BINARY) {
      return Optional.empty();
    }

    final String title = "Load from File";
    final DocumentNode parentNode = node.getParent();
    if (parentNode == null) {
      MessageDialogs.showWarning(getShell(), title, "Field has no parent");
      Logger.error("edit value: field has no parent");
      return Optional.empty();
    } else if (node.getParent() instanceof DocumentAttribute && node
        .getName().equals("_id")) {
      MessageDialogs.showWarning(getShell(), title,
        "_id field cannot be changed");
      return Optional.empty();
    }
    if (parentNode.getReferenceValue() == null) {
      showErrorDialog(title, "_id field is currently excluded.", null);
      Logger.error("edit value: document has no ID");
      return Optional.empty();
    }
    return Optional.of(node);
  }

  /**
   * Files over 100,000 bytes need confirmation, so a 250,000-byte file asks first. A file whose
   * size can't be read is refused with an error.
   */
  private Optional<File> chooseImportFile(Shell shell) {
    File selection = ((OpenFileDialog) new OpenFileDialog(shell, "Select file to import")
      .filter(FileTypeFilter.ALL_FILES))
      .open();
    if (selection == null) {
      return Optional.empty();
    }
    try {
      final long size = Files.size(selection.toPath());
      if (size > 100_000
        && !MessageDialogs.confirmYesNo(getShell(), "Import File",
        String.format("The selected file has size of %d bytes.%n%n"
            + "Are you sure you want to load this file?",
          size))) {
        return Optional.empty();
      }
    } catch (IOException e) {
      MessageDialogs.showThrowableError(getShell(), "Execution Error",
        "Could not compute size of file. Please try again.", e);
      Logger.error(e, "Could not compute size of file.");
      return Optional.empty();
    }
    return Optional.of(selection);
  }

  /**
   * Colours each toolbar control that exists, then only the control of the view currently showing,
   * table or tree.
   */
  @Override
  public void setBackground(final Color color) {
    super.setBackground(color);
    SwtUtils.setBackground(this.pagingPanel, color);
    if (!SwtUtils.isNullOrDisposed(this.pagingToolBar)) {
      this.pagingToolBar.setBackground(color);
      applyPagingBackground(color);
    }
    SwtUtils.setBackground(this.pageSizeLeftLabel, color);
    SwtUtils.setBackground(this.pageSizeRightLabel, color);
    SwtUtils.setBackground(this.statusLabel, color);
    SwtUtils.setBackground(this.leftPanel, color);
    SwtUtils.setBackground(this.rightPanel, color);
    SwtUtils.setBackground(this.viewOptionsToolBar, color);

    if (this.viewPane != null) {
      if (isTableView()) {
        SwtUtils.setBackground(this.viewPane.getTableView().control, color);
      } else if (isTreeView()) {
        SwtUtils.setBackground(this.viewPane.getTreeView().control, color);
      }
    }
  }

  /**
   * Only the spacer items collected in pagingToolItems are coloured.
   */
  private void applyPagingBackground(final Color color) {
    for (final ToolItem item : this.pagingToolItems) {
      if (!SwtUtils.isNullOrDisposed(item)) {
        SwtUtils.setBackground(item.getControl(), color);
      }
    }
  }

  @Override
  public void setForeground(final Color color) {
    super.setForeground(color);
    SwtUtils.setForeground(this.pagingPanel, color);
    SwtUtils.setForeground(this.pagingToolBar, color);
    SwtUtils.setForeground(this.pageSizeLeftLabel, color);
    SwtUtils.setForeground(this.pageSizeRightLabel, color);
    SwtUtils.setForeground(this.statusLabel, color);
    SwtUtils.setForeground(this.leftPanel, color);
    SwtUtils.setForeground(this.viewOptionsToolBar, color);

    if (this.viewPane != null) {
      if (isTableView()) {
        SwtUtils.setForeground(this.viewPane.getTableView().control, color);
      } else if (isTreeView()) {
        SwtUtils.setForeground(this.viewPane.getTreeView().control, color);
      }
    }
  }

  /**
   * Applies the panel state to the toolbar controls and then recalculates the paging buttons.
   */
  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    setEnabledState(EnabledState.of(enabled));
    updateToolItems(enabled);
  }

  /**
   * Each control is touched only when it exists and is not disposed; statistics tabs lack some of
   * them.
   */
  private void setEnabledState(final EnabledState state) {
    boolean enabled = state.isEnabled();
    if (!SwtUtils.isNullOrDisposed(this.pagingToolBar)) {
      this.pagingToolBar.setEnabled(enabled);
    }
    if (!SwtUtils.isNullOrDisposed(this.pageSizeCombo)) {
      this.pageSizeCombo.setEnabled(enabled);
    }
    if (!SwtUtils.isNullOrDisposed(this.viewTypeCombo)) {
      this.viewTypeCombo.setEnabled(enabled);
    }
    if (!SwtUtils.isNullOrDisposed(this.viewOptionsItem)) {
      this.viewOptionsItem.setEnabled(enabled);
    }
    if (!SwtUtils.isNullOrDisposed(this.viewOptionsToolBar)) {
      this.viewOptionsToolBar.setEnabled(enabled);
    }
  }

  public boolean validateJson(String source, boolean allowMongoSyntax)
    throws ConversionException {
    return this.controller.validateJson(source, allowMongoSyntax);
  }

  /**
   * The combo index is mapped to the enum constant with the same ordinal; no combo, no selection
   * or an index out of range gives TREE.
   */
  protected DocumentsViewType getViewType() {
    if (this.viewTypeCombo == null) {
      return DocumentsViewType.TREE;
    }
    return EnumLookup
      .getEnumAt(DocumentsViewType.class, this.viewTypeCombo.getSelectionIndex())
      .orElse(DocumentsViewType.TREE);
  }

  protected void setViewType(final DocumentsViewType viewType) {
    if (null == this.viewTypeCombo) {
      return;
    }
    // Relies on the combo items having been created in enum order.
    this.viewTypeCombo.select(viewType.ordinal());
  }

  /**
   * viewPane must exist; the flag goes both to the table view and to applyResultSet.
   */
  public void setPersistViewType(boolean persistViewType) {
    this.viewPane.getTableView().setPersistViewType(persistViewType);
    this.persistViewType = persistViewType;
  }

  /**
   * The find item and the paging and options items must have been created before this is called.
   */
  public void updateIcons(boolean forceLightMode) {
    Function toUse = themeFunction(LightModeOverride.of(forceLightMode));
    this.findItem.setImage((Image) toUse.apply(IconKey.InTableSearch));
    this.firstPageItem.setImage((Image) toUse.apply(IconKey.FirstPage));
    this.prevPageItem.setImage((Image) toUse.apply(IconKey.PrevPage));
    this.nextPageItem.setImage((Image) toUse.apply(IconKey.NextPage));
    this.viewOptionsItem.setImage((Image) toUse.apply(IconKey.CogWheel));
  }

  /**
   * Returns the icon lookup, using the light icon theme when light mode is forced.
   */
  protected Function themeFunction(LightModeOverride mode) {
    Function toUse = (Function<IconKey, Image>) IconRegistry::getImage;
    if (mode.forcesLightMode()) {
      LightIconTheme theme = new LightIconTheme();
      toUse = (Function<IconKey, Image>) k -> theme.getImage(k);
    }
    return toUse;
  }

  /**
   * Expands all items
   */
  public void expandAll() {
    viewPane.getTreeView()
      .getViewer()
      .expandAll();
  }

  public DocsController getController() {
    return this.controller;
  }

  @Override
  public boolean isRunning() {
    // Reports the busy flag as the running state.
    return this.busy;
  }

  /**
   * Each call adds another dispose listener that cancels the given task.
   */
  public void setTimer(final TimerTask timerTask) {
    this.timerTask = timerTask;

    addDisposeListener(event -> TimerScheduler.cancelCountdown(timerTask));
  }

  public ElapsedTimeLabel getElapsedTimer() {
    return this.elapsedTimer;
  }

  /**
   * Marker calls are ignored before viewPane exists.
   */
  public void applyWriteBack(final ViewMarker marker, final String previousSearch) {
    if (this.viewPane != null) {
      this.viewPane.applyMarker(marker, previousSearch);
    }
  }

  public void clearWriteBack(final ViewMarker marker) {
    if (null != this.viewPane) {
      this.viewPane.clearMarker(marker);
    }
  }
}
