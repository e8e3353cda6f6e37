/*
 * Serves as the main window of the app, holding one SWT Shell in a static field next to a static
 * singleton. create first tries Restorable.restore with the saved "AppWindow" composite; if that
 * gives null, it builds the window fresh and calls initState. Most public methods are thin
 * forwards to helper classes such as TabOpener, CollectionViewOpener, ImportExportActions,
 * ScriptEditors, AiHelperGlobalActions and TabLookup, which receive this window and use its tab
 * folder manager, sidebar layout (mainLayout) and splitter. captureLayoutState writes the layout
 * under "window.*" keys, and the restoring constructor reads them back, deferring most of the work
 * until queued events have run. On exit, confirmExit runs first, then requestClose stops the state
 * manager before shutting the MongoApp down.
 */
package app.eldanex.gui;

import com.google.common.primitives.Ints;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.math3.util.Pair;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Sash;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.program.Program;
import org.pmw.tinylog.Logger;

import t3.datacompare.gui.ActionHandler;
import t3.common.account.AccountManager;
import t3.common.diagnostics.crash.CrashFileManager;
import t3.common.license.LicenseEntry;
import t3.common.license.dialogs.LicenseDialog;
import t3.common.license.LicenseEdition;
import history.HistoryManager;
import t3.eldanex.gui.query.AggregationEditor;
import t3.eldanex.gui.items.ItemNotifier;
import t3.eldanex.gui.items.ItemStore;
import t3.eldanex.gui.querymanager.QueryManager;
import eldanex.gui.chatGPT.AiHelperMessage;
import t3.eldanex.gui.resources.ConnectionsView;
import t3.eldanex.gui.currentops.CurrentOpsTab;
import t3.eldanex.gui.gridfs.GridFsTab;
import t3.eldanex.gui.index.IndexPanel;
import t3.eldanex.gui.index.IndexManagerTab;
import t3.eldanex.gui.mapreduce.MapReduceTab;
import t3.eldanex.gui.profiler.QueryProfiler;
import t3.eldanex.gui.sql.SqlTab;
import t3.eldanex.gui.tabs.AbstractDocumentTab;
import t3.eldanex.gui.tabs.CollectionStatsTab;
import t3.eldanex.gui.tabs.DatabaseStatsTab;
import t3.eldanex.gui.tabs.IndexPropertiesTab;
import t3.eldanex.gui.stats.ServerStatsTab;
import t3.eldanex.gui.roles.RolesTab;
import t3.eldanex.gui.roles.UsersTab;
import t3.eldanex.mongodb.app.MongoApp;
import t3.datasession.api.DataSession;
import t3.sharing.invites.InviteManager;
import t3.sharing.session.ShareSession;
import t3.veltavio.model.SqlConnection;
import t3.tasks.ui.TaskType;
import t3.tasks.ui.TasksTab;
import app.utils.DifferenceLists;
import app.utils.DocLinks;
import app.utils.Feature;
import app.utils.FeatureFlag;
import app.utils.FutureHelper;
import app.utils.ScriptsProvider;
import app.utils.PermissionChecker;
import app.utils.PlatformUtils;
import app.utils.SettingsMap;
import app.utils.TreeItemLookup;
import t3.utils.logging.TelemetryReporter;
import app.utils.connman.SqlConnectionManager;
import app.utils.connman.ConnectionMode;
import app.utils.connman.ServerCommandFactory;
import app.utils.connman.MongoServerConnection;
import app.utils.connman.MongoConnectionManager;
import app.utils.connman.ProgressTrackerDialog;
import app.utils.docsview.DocsPanel;
import t3.utils.document.DiffType;
import t3.utils.export.wizard.ExportPanel;
import t3.utils.export.wizard.TransferEditor;
import t3.utils.gui.dialogs.CrashDialog;
import t3.utils.gui.connection.MessageDialogs;
import t3.utils.gui.connection.MongoVersionDialog;
import t3.utils.gui.dialogs.StartupChecks;
import t3.utils.gui.dialogs.UpgradeDialog;
import t3.utils.gui.panels.PreferencesDialogLauncher;
import t3.utils.gui.preferences.model.ConfiguredPreferenceDialog;
import t3.utils.gui.icons.DarkIconTheme;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.gui.icons.IconTheme;
import t3.utils.gui.icons.LightIconTheme;
import t3.utils.gui.theming.ThemeSettings;
import t3.utils.state.CompositeBase;
import t3.utils.state.CompositeKind;
import t3.utils.state.CompositeRegistry;
import t3.utils.state.Restorable;
import t3.utils.state.StateManager;
import t3.utils.settings.AiSettingsChecker;
import t3.utils.query.builder.SearchQuery;
import t3.utils.swt.DetailsSash;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.tabs.ConnectionInfo;
import t3.utils.swt.tabs.DTabFolder;
import t3.utils.swt.tabs.TabContent;
import t3.utils.swt.tabs.TabItem;
import t3.utils.tasks.OperationStatus;
import t3.utils.jobs.JobRunner;
import t3.utils.jobs.queue.JobQueue;
import t3.utils.connlist.CollectionNode;
import t3.utils.connlist.ConnectionGroup;
import t3.utils.connlist.ConnectionTreeNode;
import t3.utils.connlist.DatabaseNode;
import t3.utils.connlist.IndexNode;
import t3.utils.connman.version.ServerVersion;
import t3.utils.connlist.folders.TablesNode;

public final class AppWindow implements Restorable {

    /**
     * Prefix handed to SwtUtils.applyShellPrefix in the constructor, after the rest of the shell
     * setup.
     */
    public static final String SHELL_PREFIX = "AppWindow.shell.";
    /**
     * Width in unscaled pixels of the collapsed left pane; computeWeights scales it and turns it
     * into a share of the client width. It is 50 on Linux and 42 elsewhere.
     */
    public static final int LEFT_PANE_WIDTH = PlatformUtils.isLinux() ? 50 : 42;
    private final Label titleLabel = null;
    /**
     * Filled by PermissionChecker.loadImages in the constructor and passed to
     * Window.setDefaultImages, so JFace dialogs opened later carry the same icons as the shell.
     */
    public final List windowImages = new ArrayList<>();
    /**
     * A LinkedHashSet keeps tasks in the order they were added and holds a task added twice only
     * once. runPendingTasks does not clear it, so each task runs again on every call until
     * removePendingTask drops it.
     */
    private final Set pendingTasks = new LinkedHashSet<>();
    private final AiPromptNotifier listenerHub = new AiPromptNotifier();
    private final ItemNotifier colours = new ItemNotifier();
    private final ItemStore fonts = new ItemStore();
    /**
     * Field initializers run before the constructor body, so these helpers receive this while
     * shell, mainLayout, tabFolder and splitter are still unset.
     */
    private final LicenseNotifier menuManager = new LicenseNotifier(this);
    private final WelcomeTabOpener sessionHelper = new WelcomeTabOpener(this);
    private final CollectionTreeActions treeHelper = new CollectionTreeActions(this);
    private final ViewLauncher eventHub = new ViewLauncher(this);
    private final ItemOperations layoutHelper = new ItemOperations(this);
    private final ShellStateRegistry panelManager = new ShellStateRegistry(this);
    private final static String WINDOW_NAME = "AppWindow";
    private static final int PLATFORM_INSET = PlatformUtils.isWindows() ? 0 : 4;

    static {
        // Runs once, when the class loads. The callback goes through getInstance, so resetAccount
        // runs on whichever window create or setInstance stored last.
        AccountManager.INSTANCE.setAccountClearedCallback(() -> AppWindow.getInstance().resetAccount());
    }

    /**
     * Written by create and setInstance; getInstance hands it to code that has no reference to the
     * window.
     */
    private static AppWindow instance;

    public static AppWindow getInstance() {
        return instance;
    }

    public static void setInstance(AppWindow window) {
        AppWindow.instance = window;
    }

    /** The proxy of the network settings, as they are now. */
    public t3.common.net.proxy.ProxyConfiguration getProxyConfiguration() {
        // Builds a new configuration from the settings on each call, so proxy changes made in
        // preferences show on the next call.
        return t3.common.net.proxy.ProxyConfiguration.fromSettings();
    }

    public void addChangeListener(Consumer consumer) {
        listenerHub.addListener(consumer);
    }

    public void removeChangeListener(Consumer consumer) {
        listenerHub.removeListener(consumer);
    }

    AiPromptNotifier getListenerHub() {
        return listenerHub;
    }

    ShellStateRegistry getPanelManager() {
        return panelManager;
    }

    CollectionTreeActions getTreeHelper() {
        return treeHelper;
    }

    public ViewLauncher getEventHub() {
        return eventHub;
    }

    ItemOperations getLayoutHelper() {
        return layoutHelper;
    }

    /**
     * Set from outside through setBusy; isIdle combines it with closing.
     */
    private boolean busy = false;
    private MongoApp mongoApp;
    private GlobalToolBar dialogState;
    IndexPanel indexPanel;
    t3.utils.swt.tabs.TabFolderManager tabFolder;
    DetailsSash splitter;
    ConnectionsView mainLayout;
    /**
     * Splitter weights saved when the connections pane collapses and applied again by
     * expandConnections; they are also persisted by captureLayoutState.
     */
    int[] expandedWeights;

    /**
     * Registered for the shell's Resize events only while the connections pane is collapsed, from
     * collapseConnections until expandConnections.
     */
    Listener minimizeListener;
    Sash sash;
    /**
     * Registered for the sash's Selection events the other way round: only while the pane is
     * expanded.
     */
    Listener sashListener;

    /**
     * Static, so the static getShell can reach the shell without an instance; constructing another
     * window replaces it for every caller.
     */
    private static Shell shell;
    /**
     * Maps a Class to a Runnable. It is filled from panelManager.buildActionMap at the end of the
     * constructor and read by runHandler.
     */
    private final Map classHandlers = new HashMap<>();
    /**
     * Set by requestClose and never cleared in this class; isIdle and isReady both turn false once
     * it is set.
     */
    private boolean closing;

    /**
     * Leaves the shell and every layout field untouched; the body does nothing.
     */
    AppWindow(NoneMarker n) {
    }

    /**
     * The shell is stored first because the monitor lookup, the close listener and
     * AppWindowInitializer.setUp all work on it. The minimum size is a third of the monitor bounds
     * but never below 400 in either direction: on a 1920×1080 monitor, 640 and 360 give a minimum
     * of 640×400.
     */
    private AppWindow(Shell shell1) {
        shell = shell1;
        PermissionChecker.loadImages(windowImages);
        // The default images must be set before shell.setImages reads them back through
        // Window.getDefaultImages.
        Window.setDefaultImages((Image[]) windowImages.toArray(new Image[0]));
        Rectangle clientArea = SwtUtils.getMonitorOf(shell).getBounds();
        shell.setMinimumSize(Math.max(clientArea.width / 3, 400), Math.max(clientArea.height / 3, 400));
        shell.setImages(Window.getDefaultImages());
        shell.addShellListener(new ShellCloseListener(this));

        // The icon theme is chosen before AppWindowInitializer.setUp, so widgets built there get
        // images from the matching theme; the tweaks apply only when the dark theme is forced.
        IconTheme theme = ThemeSettings.INSTANCE.isDarkTheme() ? new DarkIconTheme() : new LightIconTheme();
        IconRegistry.INSTANCE.setTheme(theme);
        if (PermissionChecker.isDarkThemeForced()) theme.applyTweaks();

        // The restoring constructor calls splitter.setWeights right after this constructor
        // returns, so setUp runs before anything reads the layout fields.
        AppWindowInitializer.setUp(this);
        SwtUtils.applyShellPrefix(shell, SHELL_PREFIX);
        DiffType.initColours();
        menuManager.scheduleNotifications();
        menuManager.showDialog();
        if (FeatureFlag.TEAM_SHARING.isEnabled()) menuManager.checkEmailVerification();
        // Reacts only when the changed keys include the date display time zone or date format;
        // onSettingsChanged then refreshes the MongoApp display and the open tabs. Any other key
        // is ignored here.
        AiSettingsChecker.getInstance().addListener(changedKeys -> {
            if (changedKeys.contains("dateDisplayTimeZone") || changedKeys.contains("dateDisplayFormat")) {
                onSettingsChanged();
            }
        });
        // Built last, from the shell once it is fully set up; runHandler looks up its entries by
        // class.
        classHandlers.putAll(panelManager.buildActionMap(shell));
    }

    /**
     * Used by Restorable.restore with a CompositeKind that carries the shell under "shell", as
     * create passes it. An empty settings map keeps the layout from setUp. The outer weights are
     * applied at once. The sidebar collapse, the detail weights and the task bar state wait for
     * scheduleAfterSetup, so they run after the events queued during setup.
     */
    AppWindow(AppWindowFactory factory, CompositeKind config) {
        this((Shell) config.get("shell"));
        SettingsMap settings = factory.getSettings();
        if (settings.isEmpty())
            return;

        List weights = (List) settings.get("window.openConnectionsTree.weights");
        // The list is the one captureLayoutState wrote from splitter.getWeights, boxed as
        // Integers; Ints.toArray unboxes it back into an int array.
        splitter.setWeights(Ints.toArray(weights));

        scheduleAfterSetup(() -> {
            if ((Boolean) settings.get("window.openConnectionsTree.collapsed")) {
                mainLayout.collapseSidebar();
            } else
                mainLayout.expandSidebar();

            expandedWeights = Ints.toArray((List) settings.get("window.openConnectionsTree.expandedWeights")); // to restore the tree pane when it is collapsed then expanded
            List treeViewWeights = (List) settings.get("window.openConnectionsTree.treeViewWeights");

            DetailsSash sash = mainLayout.getDetailSplitter();
            // The saved detail weights are applied only when their count matches the current
            // number of sash children. A layout saved with a different number of panes is skipped,
            // and the panes keep their current weights.
            if (treeViewWeights.size() == sash.getChildren().length) {
                mainLayout.getDetailSplitter().setWeights(Ints.toArray(treeViewWeights));
            }

            Boolean taskBarMinimized = (Boolean) settings.get("window.taskBar.minimized");
            Boolean taskBarPoppedOut = (Boolean) settings.get("window.taskBar.poppedOut");
            // A missing minimized key counts as minimized, and a missing poppedOut key counts as
            // not popped out. The operations panel is detached only when both are false:
            // minimized=false and poppedOut=false detaches it, while a missing minimized key
            // leaves it alone.
            boolean minimized = taskBarMinimized == null || taskBarMinimized;
            boolean poppedOut = taskBarPoppedOut != null && taskBarPoppedOut;

            if (!(poppedOut || minimized))
                mainLayout.detachOperationsPanel();

        });

    }

    /**
     * When restore returns null, a fresh window is built and initState runs on it; either way, the
     * window becomes the singleton before it is returned.
     */
    public static AppWindow create(Shell shell) {
        CompositeBase config = CompositeRegistry.getDefault().getComposite(WINDOW_NAME);
        CompositeKind source = new CompositeKind("shell", shell);
        AppWindow appWindow = Restorable.restore(AppWindow.class, config, source);
        if (appWindow == null) {
            appWindow = new AppWindow(shell);
            appWindow.initState();
        }

        instance = appWindow;
        return instance;
    }

    public static void closeShell(Shell shell) {
        TabActions.closeShell(shell);
    }

    public ActionFacade getActionFacade() {
        // getStatusPanel and getNotifier both return this same sidebar state object.
        return mainLayout.getSidebarState();
    }

    /** Brings the tree and the open tabs up to date after stored functions, users, indexes, buckets or databases changed. */
    public ActionFacade getStatusPanel() {
        return getActionFacade();
    }

    /** The same notifications, as the role tabs send them. */
    public ActionFacade getNotifier() {
        return getActionFacade();
    }

    /** The shell's content area, laid out by a GridLayout. */
    public Composite getMainComposite() {
        return shell;
    }

    /** The tree node of the collection, or null while the tree does not show it. */
    public CollectionNode findCollectionNode(MongoServerConnection connection, String database, String collection) {
        DatabaseNode databaseNode = getTreeView().getDatabaseNode(connection, database);
        return databaseNode == null ? null : databaseNode.findCollection(collection);
    }

    /**
     * A null manager counts as disposed, so callers need one check for both cases.
     */
    public static boolean isNullOrDisposed(t3.utils.swt.tabs.TabFolderManager tabManager) {
        return tabManager == null || tabManager.isDisposed();
    }

    public static Shell getShell() {
        return shell;
    }

    public Label getTitleLabel() {
        return titleLabel;
    }

    public ProgressTrackerDialog getConnectionService() {
        // Builds a new progress dialog on every call rather than reusing one.
        return ProgressTrackerDialog.createDialog(getShell());
    }

    public t3.utils.swt.tabs.TabFolderManager getTabFolder() {
        return tabFolder;
    }

    public MongoApp getMongoApp() {
        return mongoApp;
    }

    public boolean isClosing() {
        return closing;
    }

    public boolean isBusy() {
        return busy;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    public boolean isIdle() {
        // True only when the window is neither closing nor marked busy.
        return !isClosing() && !isBusy();
    }

    @Override
    public boolean isSavedOnExit() {
        // Always true: the window state is saved on every exit, using captureLayoutState through
        // getState.
        return true;
    }

    @Override
    public String getStateId() {
        return WINDOW_NAME;
    }

    @Override
    public CompositeBase getState() {
        return captureLayoutState();
    }

    public void show() {
        // forceActive follows setActive so the window is raised even when another application
        // holds the focus.
        shell.open();
        shell.setActive();
        shell.forceActive();
    }

    public void onStartup() {
        // Startup ends at once when the license loop asks to close the window. The crash dialog
        // runs through syncExec, so this method waits for it. The first-run notice and the upgrade
        // dialog are queued with asyncExec and appear after this method returns.
        if (handleLicenseDialog()) return;
        StartupChecks.run(shell);
        // The crash dialog is shown only when removeCrashFile reports true.
        if (CrashFileManager.getInstance().removeCrashFile()) {
            shell.getDisplay().syncExec(() -> new CrashDialog(shell).open());
        }
        if (AiSettingsChecker.getInstance().isFirstRun()) {
            shell.getDisplay().asyncExec(() -> mongoApp.showStartupNotice(true));
        }
        if (AiSettingsChecker.getInstance().hasPendingNotice()) {
            AiSettingsChecker.getInstance().setPendingNotice(false);
            AiSettingsChecker.getInstance().clearPendingNotice();
            shell.getDisplay().asyncExec(() -> new UpgradeDialog(shell).open());
        }
    }

    /*
    Returns true if the window should be closed.
    */
    private boolean handleLicenseDialog() {
        // Does nothing unless the license is expired. It then repeats the dialog until
        // getLicenseState is valid. OK opens preferences on the profile and license page and
        // clears PermissionChecker's license before the next check. Cancel closes the shell and
        // returns true. Any other result shows the dialog again, and a disposed shell ends the
        // loop with true.
        if (!PermissionChecker.getLicense().isExpired()) return false;
        while (!getLicenseState().isValid()) {
            if (shell.isDisposed()) return true;
            int ret = new LicenseDialog(shell, PermissionChecker.getBaseLicense() instanceof LicenseEdition)
                    .open();
            if (ret == Window.OK) {
                PreferencesDialogLauncher.openPreferences(shell, ConfiguredPreferenceDialog.PROFILE_AND_LICENSE);
                PermissionChecker.clearLicense();
            } else if (ret == Window.CANCEL) {
                shell.close();
                return true;
            }
        }
        return false;
    }

    private LicenseEntry getLicenseState() {
        // A trial license is judged by the trial entry, and any other license by the base entry.
        return PermissionChecker.getLicense().isTrial() ?
                PermissionChecker.getTrialLicense() :
                PermissionChecker.getBaseLicense();
    }

    public void syncPreferences() {
        // Saves only the MongoDB connection manager's data.
        MongoConnectionManager.getInstance().save();
    }

    void refreshSession() {
        sessionHelper.openOnStartup();
    }

    void setToolbarVisible(boolean visible) {
        tabFolder.setVisible(visible, false);
    }

    void updateTitle() {
        if (!SwtUtils.isDisposed(shell))
            shell.setText(VersionInfo.versionString());
    }

    public void expandConnections() {
        // Puts back the weights taken at the last collapse or read from saved settings. It also
        // swaps the listeners: resize tracking stops and sash selection tracking starts again.
        splitter.setWeights(expandedWeights);
        shell.removeListener(SWT.Resize, minimizeListener);
        if (null != sash)
            sash.addListener(SWT.Selection, sashListener);
        stateChanged();
    }

    public void collapseConnections() {
        // The current weights are recorded before they are replaced, so a later expand returns to
        // the exact split the user had.
        expandedWeights = splitter.getWeights();
        splitter.setWeights(computeWeights());
        shell.addListener(SWT.Resize, minimizeListener);
        if (null != sash)
            sash.removeListener(SWT.Selection, sashListener);
        stateChanged();
    }

    public void openTab(String content) {
        AiHelperGlobalActions.openAiHelper(this, content);
    }

    public void openChat(AiHelperMessage msg) {
        AiHelperGlobalActions.openAiHelperWithMessage(this, msg);
    }

    /** Whether the window's AI helper pane is shown. */
    public boolean isAiHelperOpen() {
        return AiHelperGlobalActions.isAiHelperOpen(this);
    }

    /** Shows or hides the window's AI helper pane, as asked from a tab of the kind named. */
    public void showAiHelper(String origin) {
        AiHelperGlobalActions.showAiHelperMessage(this, origin);
    }

    public void openConnection(UUID id) {
        AiHelperGlobalActions.selectDocumentById(this, id);
    }

    int[] computeWeights() {
        // Weights are shares of 1,000,000, so the narrow pane keeps its precision. With 42 pixels
        // at 100% scale and a 1400-pixel client area, the first weight is 1000000*42/1400 = 30000
        // and the second is 970000. Only the first two entries are replaced; any others keep the
        // values from getWeights.
        int width = shell.getClientArea().width;
        int[] weights = splitter.getWeights();
        weights[0] = 1000000 * SwtUtils.scale(LEFT_PANE_WIDTH) / width;
        weights[1] = 1000000 - weights[0];
        return weights;
    }

    boolean runHandler(Class clazz) {
        // A null class matches nothing. Otherwise the first map entry whose key is clazz or a
        // supertype of it runs, and no other handler does; with several matching keys, the
        // HashMap's iteration order decides which one that is.
        if (clazz == null) return false;
        for (Map.Entry entry : (Set<Map.Entry>) classHandlers.entrySet()) {
            // clazz may be a subclass of the key
            if (((Class) entry.getKey()).isAssignableFrom(clazz)) {
                ((Runnable) entry.getValue()).run();
                return true;
            }
        }
        return false;
    }

    /** An import or migration tab is active; the export and script task tabs have states of their own (WindowOpener). */
    boolean hasExportDialog(t3.utils.swt.tabs.TabFolderManager manager) {
        // Export panels and script units views are TransferEditors too, but they return false
        // here.
        Object tab = getTabOf(manager, TransferEditor.class);
        return tab != null && !(tab instanceof ExportPanel) && !(tab instanceof t3.eldanex.gui.intellishell.script.UnitsView);
    }

    public boolean confirmExit() {
        // With no mainLayout the window is not built and exit is allowed. Only jobs that are
        // running, visible to the user and abortable are counted. The prompt appears only when
        // such jobs exist and the background operations setting asks for confirmation; the
        // operations panel is detached first so the jobs are in view while the question is asked.
        boolean ok = true;
        if (null == mainLayout)
            return ok;
        int count = (int) mainLayout.getTaskProgress().getJobs().stream()
                .filter(op -> op.getStatus() == OperationStatus.RUNNING && op.isUserVisible() && op.isAbortable())
                .count();
        if (count > 0 && t3.utils.gui.keystore.BackgroundOperationsPanel.isConfirmExit()) {
            mainLayout.detachOperationsPanel();
            ok = confirmRunningOps(count);
        }
        return ok;
    }

    private boolean confirmRunningOps(int count) {
        // A count of 1 gives the singular sentence, and 3 gives "There are still 3 operations
        // running in the background."; the question after a blank line names the app. The result
        // is true only when the user picks "Exit".
        String statusMsg = (count == 1)
                ? "There is still 1 operation running in the background."
                : String.format("There are still %d operations running in the background.", count);
        String question = "\n\nClosing " + PermissionChecker.getAppName() + " will abort the operations. " + "Do you want to exit anyway?";
        String statusMsg2 = statusMsg + question;
        return MessageDialogs.confirmCustomYes(shell, "Running operations", statusMsg2, "Exit");
    }

    public void requestClose() {
        // Set before anything else, so isIdle and isReady report false to code that runs during
        // shutdown.
        closing = true;
        // The session's state is taken now, while the window and its connections are still there.
        StateManager.getInstance().stop();
        closeMongoApp(mongoApp);
    }

    static void closeMongoApp(MongoApp mongoApp) {
        // A null app is skipped, so closing works before setMongoApp has been called.
        if (mongoApp != null) {
            mongoApp.shutdown();
        }
    }

    public void openItems(ScriptsProvider context, List selection) {
        ItemOpener.openScripts(this, context, selection);
    }

    public void openContent(TabContent content) {
        ItemOpener.showDetails(content);
    }

    public void applyPanelState(boolean isQueryEditor, boolean isDocEditor) {
        panelManager.applyToActiveShell(isQueryEditor, isDocEditor);
    }

    public ShellMenuBar getPanel(Shell key) {
        return panelManager.findState(key);
    }

    private void onSettingsChanged() {
        // The MongoApp refresh is skipped while no app is set, but the open tabs are refreshed
        // either way.
        if (mongoApp != null) mongoApp.refreshDisplay();
        ViewCleanup.refreshOpenTabs();
    }

    public void openItem(DTabFolder folder) {
        ScriptEditors.openEditor(this, folder);
    }

    public void closeActiveTab() {
        closeTab(tabFolder.getActiveFolder());
    }

    public void closeTab(DTabFolder item) {
        TabActions.closeTab(this, item);
    }

    public void closeShellTabs() {
        closeShell(getShell());
    }

    public boolean runOperation(TaskType operationType,
                                DifferenceLists diffLists,
                                DTabFolder item) {
        return ImportExportActions.runOperation(this, operationType, diffLists, item);
    }

    public boolean runOperationOnActive(TaskType operationType) {
        // Runs on the folder that is active at call time; openTask forwards here as well.
        return runOperationOn(operationType, tabFolder.getActiveFolder());
    }

    public boolean runOperationOn(TaskType type, DTabFolder item) {
        return ImportExportActions.runForOperation(this, type, item);
    }

    void closeActiveTabs() {
        closeTabs(tabFolder.getActiveFolder());
    }

    void closeTabs(DTabFolder item) {
        TabActions.closeTabs(this, item);
    }

    boolean hasMultipleTabs() {
        // Uses the manager registered for the shell rather than the tabFolder field. It returns
        // false when there is no manager or the active folder is disposed, and true from two items
        // up.
        t3.utils.swt.tabs.TabFolderManager manager = t3.utils.swt.tabs.TabFolderManager.forShell(shell);
        if (manager == null) return false;
        DTabFolder activeFolder = manager.getActiveFolder();
        if (SwtUtils.isDisposed(activeFolder)) return false;
        return activeFolder.getItemCount() > 1;
    }

    public Optional getSelectedItem() {
        return mainLayout.getOperationsSelection();
    }

    public void attachDataSession(DataSession session) {
        eventHub.attachSession(session);
    }

    ShellMenuBar getRootPanel() {
        return rootPanel;
    }

    /**
     * Package-private and assigned outside this class; getRootPanel only reads it.
     */
    ShellMenuBar rootPanel;

    ConnectionInfo getTreeStats(t3.utils.swt.tabs.TabFolderManager manager) {
        // Returns null while the sidebar is collapsed; otherwise it returns the ConnectionInfo
        // content of the manager's tab as getTabOf finds it.
        return mainLayout.isCollapsed() ? null : getTabOf(manager, ConnectionInfo.class);
    }

    public void openQueryTab(String tree) {
        DTabFolder path = getTabFolder().getActiveFolder();
        openConnectionTab(path, tree);
    }

    void openConnectionTab(DTabFolder folder, String info) {
        TabOpener.openConnectionTab(this, folder, info);
    }

    public AggregationEditor openDataTab(DTabFolder folder, ConnectionGroup connectionItem, String tabName) {
        return TabOpener.createAggregationTab(this, folder, connectionItem, tabName);
    }

    public AggregationEditor openDataTabMode(DTabFolder folder, ConnectionGroup connectionItem, boolean finder, String tabName) {
        // With finder true, the forced variant of the aggregation tab is created; with false, this
        // behaves like openDataTab.
        return finder ? TabOpener.createAggregationTabForced(this, folder, connectionItem, tabName)
                : TabOpener.createAggregationTab(this, folder, connectionItem, tabName);
    }

    public static Pair findExtension(Class clazz) {
        return TabLookup.findPairOfType(clazz);
    }

    public static TabItem createTabFor(Function itemFactory) {
        return TabLookup.findFirstMatching(itemFactory);
    }

    void openScript(String content) {
        TabOpener.openConnectionTab(this, tabFolder.getActiveFolder(), content);
    }

    public CollectionTab openView(ConnectionGroup info, String viewName) {
        return CollectionViewOpener.openCollectionTab(this, info, viewName);
    }

    public CollectionTab openViewFrom(SearchQuery viewInfo) {
        return CollectionViewOpener.openCollectionFromRequest(this, viewInfo);
    }

    public ViewTab openConnectionView(ActionTarget info, ServerCommandFactory commandType) {
        return CollectionViewOpener.openView(this, info, commandType);
    }

    ViewTab openConnectionViewIn(t3.utils.swt.tabs.TabFolderManager manager, ActionTarget info,
                                       ServerCommandFactory commandType) {
        return CollectionViewOpener.openViewIn(this, manager, info, commandType);
    }

    public CollectionTab openObjectView(ConnectionGroup info, Object userKey) {
        return CollectionViewOpener.openReferenceView(this, info, userKey);
    }

    CollectionTab openCollectionFor(ConnectionGroup id) {
        return CollectionViewOpener.openCollectionWithPageSize(this, id);
    }

    ViewTab openConnectionViewFor(ActionTarget info, ServerCommandFactory type) {
        return CollectionViewOpener.openViewWithPageSize(this, info, type);
    }

    /**
     Opens or updates the index tab for the indicated item.
     @param actionInfo an Object
     */
    void showIndexManager(Object actionInfo) {
        // A null result, from info that cannot be parsed or a cancelled version prompt, does
        // nothing. Read-only connections get the read-only mode and all others the edit mode.
        IndexManagerTab indexTab = findOrOpenIndex(actionInfo);
        if (null != indexTab) {
            if (indexTab.getConnection().getSettings().isReadOnly()) {
                indexTab.enterReadOnlyMode();
            } else {
                indexTab.enterEditMode();
            }
        }
    }

    IndexManagerTab findOrOpenIndex(Object actionInfo) {
        // An empty result means the action info was not an index action, and no tab is opened.
        Optional kv = IndexAction.parse(actionInfo);
        if (kv.isEmpty()) return null;

        CollectionNode collNode = ((IndexAction) kv.get()).getCollection();
        String indexName = ((IndexAction) kv.get()).getIndexName();
        boolean isNew = ((IndexAction) kv.get()).isNew();
        String dbName = collNode.getDatabaseName();
        String collName = collNode.getName();
        MongoServerConnection serverConn = collNode.getConnection();

        // When the server version is not known, the user is asked for it; cancelling abandons the
        // tab. A chosen version is stored on the connection, so later calls skip the prompt.
        if (!serverConn.isVersionKnown()) {
            if (!promptServerVersion(getShell(), serverConn, "Index Management"))
                return null;
        }
        // An open index tab for the same connection, database and collection is reused: it is
        // selected, its shell is brought to the front (it may belong to another window), and it is
        // reloaded with the index selected.
        Pair found = TabLookup.findTabByConnection(serverConn, dbName, collName);
        if (null != found) { // an index tab is already open for this item
            ((TabItem) found.getFirst()).getTabFolder().setSelection((CTabItem) found.getFirst());
            SwtUtils.bringToFront(((IndexManagerTab) found.getSecond()).getShell());
            ((IndexManagerTab) found.getSecond()).reload();
            ((IndexManagerTab) found.getSecond()).selectIndex(indexName);
            return (IndexManagerTab) found.getSecond();
        } else {
            DTabFolder folder = tabFolder.getActiveFolder();
            TabItem tabItem = tabFolder.createTab(folder);
            tabItem.setShowClose(true);

            // For a new index, null goes both to open and to selectIndex, so no existing index is
            // preselected.
            IndexManagerTab ret = IndexManagerTab.open(folder, serverConn, dbName, collName, isNew ? null : indexName);
            ret.selectIndex(isNew ? null : indexName);
            tabItem.setText("Index Manager - " + collName);
            tabItem.setControl(ret);
            tabFolder.showTab(tabItem);

            TelemetryReporter.INSTANCE.logOpenedIndexTab();
            return ret;
        }
    }

    public boolean bindConnection(MongoServerConnection serverConn,
                                  List sessions,
                                  DTabFolder topFolder) {
        return ImportExportActions.openDataMaskingTab(this, serverConn, sessions, topFolder);
    }

    public static boolean promptServerVersion(Shell parentShell, MongoServerConnection serverConnection, String versionText) {

        // Returns false without showing anything when the parent shell is already disposed.
        if (SwtUtils.isDisposed(parentShell)) {
            return false;
        }

        MongoVersionDialog versionDialog = new MongoVersionDialog(parentShell, versionText);
        if (versionDialog.open() != Window.OK) {
            return false;
        }
        // The dialog's selected text is parsed into a ServerVersion and stored on the connection
        // before true is returned.
        serverConnection.setServerVersion(ServerVersion.parse(versionDialog.getSelectedVersion()));
        Logger.debug("Server version set to: " + serverConnection.getServerVersion());
        return true;
    }

    UsersTab openUsersTab() {
        return TabOpener.usersTab(this);
    }

    RolesTab openRolesTab() {
        return TabOpener.rolesTab(this);
    }

    public TasksTab getTasksTab() {
        return getTasksTabIn(tabFolder.getActiveFolder());
    }

    public TasksTab getTasksTabIn(DTabFolder folder) {
        return ImportExportActions.openTasksTab(this, folder);
    }

    public void openHelp() {
        Program.launch(DocLinks.HELP.getUrl());
    }

    AbstractDocumentTab openCollectionStats() {
        // Only the first selected tree item counts, and only a collection node leads to a tab. The
        // tab is added before its database and collection names are set, and refresh then loads
        // the stats with them.
        TreeItem[] selectionHost = mainLayout.getTreeView().getSelectedItems();
        if (hasNoSelection(selectionHost)) {
            return null;
        }
        Object data = selectionHost[0].getData();
        if (data instanceof CollectionNode) {
            CollectionNode collItem = (CollectionNode) data;
            // A collection of a closed connection has no stats, so no tab is opened.
            if (collItem.isUnavailable()) return null;
            DatabaseNode dbItem = collItem.getDatabase();
            MongoServerConnection serverConn = collItem.getConnection();
            AbstractDocumentTab tab = CollectionStatsTab.create(tabFolder.getActiveFolder(), this, serverConn);
            TabOpener.addTab(this, "Stats: " + dbItem.getName() + "." + collItem.getName(), tab);
            tab.setDatabaseName(dbItem.getName());
            tab.setCollectionName(collItem.getName());
            tab.refresh();
            return tab;
        }
        return null;
    }

    QueryProfiler openQueryProfiler() {
        TreeItem[] selectionHost = mainLayout.getTreeView().getSelectedItems();

        // The feature check comes before the selection check, so a disabled feature returns null
        // without the selection message.
        if (!PermissionChecker.isFeatureEnabled(getShell(), Feature.QUERY_PROFILER)) return null;

        if (hasNoSelection(selectionHost)) {
            MessageDialogs.showInfo(mainLayout.getTreeView().getControl().getShell(), "Select database", "Please select a database in the connection tree in the left-hand pane.");
            mainLayout.getTreeView().getControl().getShell().setFocus();
            return null;
        }
        Object data = selectionHost[0].getData();

        DatabaseNode dbItem;
        // A database node, the tables folder under one, or a collection each lead to a database;
        // any other node gets the same prompt as an empty selection.
        if (data instanceof DatabaseNode) {
            dbItem = (DatabaseNode) data;
        } else if (data instanceof TablesNode) {
            dbItem = ((TablesNode) data).getDatabaseNode();
        } else if (data instanceof CollectionNode) {
            dbItem = ((CollectionNode) data).getDatabase();
        } else {
            MessageDialogs.showInfo(mainLayout.getTreeView().getControl().getShell(), "Select database", "Please select a database in the connection tree in the left-hand pane.");
            mainLayout.getTreeView().getControl().getShell().setFocus();
            return null;
        }

        if (dbItem.isUnavailable())
            return null;
        MongoServerConnection serverConn = dbItem.getServerNode().getConnection();
        DTabFolder connFolder = tabFolder.getActiveFolder();
        TabItem tabItem = tabFolder.createTab(connFolder);
        tabItem.setShowClose(true);

        // create receives the tab item and may leave it disposed; in that case the tab gets no
        // control, the profiler is not started and null is returned.
        QueryProfiler ret = QueryProfiler.create(connFolder, serverConn, dbItem.getName(), tabItem);
        if (!SwtUtils.isDisposed(tabItem)) {
            tabItem.setControl(ret);
            ret.start();
        } else {
            return null;
        }

        tabFolder.showTab(tabItem);
        return ret;
    }

    AbstractDocumentTab openStats() {
        // Resolves the database the same way as openQueryProfiler, but returns null silently when
        // the node or selection does not fit.
        TreeItem[] selectionHost = mainLayout.getTreeView().getSelectedItems();
        if (hasNoSelection(selectionHost)) {
            return null;
        }
        Object data = selectionHost[0].getData();

        DatabaseNode dbNode;
        if (data instanceof DatabaseNode) {
            dbNode = (DatabaseNode) data;
        } else if (data instanceof TablesNode) {
            dbNode = ((TablesNode) data).getDatabaseNode();
        } else if (data instanceof CollectionNode) {
            dbNode = ((CollectionNode) data).getDatabase();
        } else {
            return null;
        }

        if (dbNode.isUnavailable())
            return null;
        MongoServerConnection serverConn = dbNode.getServerNode().getConnection();
        AbstractDocumentTab tab = DatabaseStatsTab.create(tabFolder.getActiveFolder(), this, serverConn);
        TabOpener.addTab(this, "Stats: " + dbNode.getName(), tab);
        tab.setDatabaseName(dbNode.getName());
        tab.refresh();
        return tab;
    }

    AbstractDocumentTab openAllStats() {
        TreeItem[] selectionHost = mainLayout.getTreeView().getSelectedItems();
        if (hasNoSelection(selectionHost)) {
            return null;
        }
        Object data = selectionHost[0].getData();
        // Only a database node itself qualifies. The tab is a ServerStatsTab titled with the
        // database name.
        if (data instanceof DatabaseNode) {
            DatabaseNode dbNode = (DatabaseNode) data;
            if (dbNode.isUnavailable())
                return null;
            MongoServerConnection serverConn = dbNode.getServerNode().getConnection();
            AbstractDocumentTab tab = ServerStatsTab.create(tabFolder.getActiveFolder(), this, serverConn);
            TabOpener.addTab(this, "All Stats: " + dbNode.getName(), tab);
            tab.setDatabaseName(dbNode.getName());
            tab.refresh();
            return tab;
        }
        return null;
    }

    CurrentOpsTab openCurrentOperations(t3.utils.swt.tabs.TabFolderManager manager, ConnectionGroup connectionItem) {
        // Uses the given manager instead of tabFolder, so it works on a shell other than this
        // window's; it returns null when that manager has no active folder. The stats load only
        // after the tab is shown.
        DTabFolder connFolder = manager.getActiveFolder();
        if (connFolder == null) return null;
        CurrentOpsTab ret = CurrentOpsTab.create(connFolder, this, connectionItem.getConnection(), connectionItem.getDatabaseName(), connectionItem.getCollectionName());
        TabItem tabItem = manager.createTab(connFolder);
        tabItem.setShowClose(true);
        tabItem.setText("Current Operations");
        tabItem.setControl(ret);
        manager.showTab(tabItem);
        ret.refresh();
        TelemetryReporter.INSTANCE.logOpenedCurrentOps();
        return ret;
    }

    AbstractDocumentTab openIndexProperties(Object actionInfo) {
        IndexPropertiesTab tab = null;
        // Any object other than an IndexNode returns null. The database and collection names come
        // from the index's collection node before refresh loads the tab.
        if (actionInfo instanceof IndexNode) {
            IndexNode indexNode = (IndexNode) actionInfo;
            CollectionNode collNode = indexNode.getOwner().getCollectionNode();
            tab = TabOpener.openDetailTab(new IndexDetailRequest(this, "Index Properties: " + indexNode.getIndexName(), collNode.getConnection(), indexNode.getDatabaseName(), indexNode.getCollectionName(), indexNode.getIndexName()));
            tab.setDatabaseName(collNode.getDatabaseName());
            tab.setCollectionName(collNode.getName());
            tab.refresh();
        }
        return tab;
    }

    AbstractDocumentTab openSelectedIndexProperties() {
        TreeItem[] selectionHost = mainLayout.getTreeView().getSelectedItems();
        // Only the first selected item is passed on; with nothing selected, null is returned.
        return hasNoSelection(selectionHost) ? null : openIndexProperties(selectionHost[0].getData());
    }

    static boolean hasNoSelection(TreeItem[] selectionHost) {
        return CollectionTreeActions.hasNoItems(selectionHost);
    }

    public Class getActiveTabType(t3.utils.swt.tabs.TabFolderManager manager) {
        return TabLookup.contentClass(manager);
    }

    <T> T getTabOf(t3.utils.swt.tabs.TabFolderManager manager, Class<T> clazz) {
        // clazz.cast checks the type and lets a null result through unchanged.
        return clazz.cast(TabLookup.contentOf(manager, clazz));
    }

    DocsPanel getDocs(t3.utils.swt.tabs.TabFolderManager manager) {
        return TabLookup.pageOf(manager);
    }

    public ItemStore getFonts() {
        return fonts;
    }

    public ItemNotifier getColours() {
        return colours;
    }

    public OpenConnectionsTreeView getTreeView() {
        return mainLayout.getTreeView();
    }

    public JobRunner getTaskProgress() {
        return mainLayout.getTaskProgress();
    }

    public JobQueue getOperationLog() {
        return mainLayout.getOperationLog();
    }

    public void showTaskBar() {
        mainLayout.detachOperationsPanel();
    }

    public void restoreTaskBar() {
        mainLayout.detachPanel(true);
    }

    /** Hides the task bar (the operations panel) in the sidebar. */
    public void minimizeTaskBar() {
        mainLayout.hideOperationsPanel();
    }

    /** Lays the panes below the global toolbar out again after the toolbar changed its size. */
    public void relayout() {
        if (splitter != null && !splitter.isDisposed()) {
            splitter.layout(true, true);
        }
        if (mainLayout != null && !mainLayout.isDisposed()) {
            mainLayout.layout(true, true);
        }
    }

    /** Help > Quickstart: shows the welcome tab; forced, also when it was seen before. */
    public void showQuickstart(boolean force) {
        sessionHelper.showQuickstart(force);
    }

    public void setMongoApp(MongoApp mongoApp) {
        this.mongoApp = mongoApp;
    }

    public void setTreeInput(List input) {
        mainLayout.getTreeView().getTreeViewer().setInput(input);
    }

    /** Refreshes the connection tree, and focuses it if asked. */
    public void refreshTree(boolean focus) {
        mainLayout.getTreeView().refreshTree(focus);
    }

    ListenableFuture connectAsync(SqlConnection sConnection) {

        SqlConnectionManager connectionManager = SqlConnectionManager.getInstance();
        ProgressTrackerDialog svc = ProgressTrackerDialog.createDialog(getShell());
        svc.setConnection(sConnection);
        ListenableFuture future = connectionManager.connect(sConnection, ConnectionMode.CONNECT,
                                                            svc);
        if (future == null) return null;
        SettableFuture result = SettableFuture.create();
        FutureHelper.addCallback(future,
                                 (Consumer) conn -> {
                                     if (conn != null)
                                         result.set(conn);
                                     else
                                         result.setException(new NullPointerException("Connection is null"));
                                 },
                                 (Consumer) error -> result.setException((Throwable) error));
        return result;
    }

    public void openConnectionAsync(UUID id, Consumer callback, Consumer exceptionCallback) {

        // A null or unknown id calls exceptionCallback with null instead of an exception object,
        // and logs a warning; no connection is attempted.
        if (id == null) {
            Logger.warn("Tried to open SQL Connection with null UUID.");
            exceptionCallback.accept(null);
            return;
        }
        SqlConnection conn = (SqlConnection) SqlConnectionManager.getInstance().findById(id);
        if (conn == null) {
            Logger.warn("Tried to open SQL connection with an unknown UUID.");
            exceptionCallback.accept(null);
            return;
        }
        ListenableFuture f = connectAsync(conn);
        FutureHelper.addCallback(f, callback, exceptionCallback);
    }

    public IndexPanel getIndexManager() {
        return indexPanel;
    }

    public void openDefaultTab() {
        openTabIn(tabFolder.getActiveFolder());
    }

    public void openTabIn(DTabFolder path) {
        TabOpener.openDefaultTab(this, path);
    }

    public MapReduceTab openMapReduce(DTabFolder folder, ConnectionGroup connectionItem, MapReduceSpec reduceRequest) {
        return TabOpener.openMapReduce(this, folder, connectionItem, reduceRequest);
    }

    GridFsTab openBucketView(String optionsViewName, String localDb, MongoServerConnection connection) {
        // The bucket icon is set on the tab item before GridFsTab.create receives it; the tab is
        // shown only after create returns.
        DTabFolder connFolder = tabFolder.getActiveFolder();
        TabItem tabItem = tabFolder.createTab(connFolder);
        tabItem.setShowClose(true);
        tabItem.setImage(IconRegistry.getImage(IconKey.GridFsBucket));

        GridFsTab ret = GridFsTab.create(connFolder, this, connection, optionsViewName, localDb, tabItem);
        tabFolder.showTab(tabItem);
        return ret;
    }

    public Stream streamTabs() {
        return TabLookup.allItems();
    }

    /**
     Shows an error dialog for a failed collection operation, unless the shell is disposed.
     @param t a Throwable representing the error
     */
    public void showCollectionError(Throwable t) {
        if (shell.isDisposed()) return;
        MessageDialogs.showException(shell, "Collection operation failed", t);
    }

    public void openFilteredTab(String code) {
        openTabWithText(tabFolder.getActiveFolder(), code);
    }

    void openTabWithText(DTabFolder folder, String filterText) {
        TabOpener.openDefaultWithQuery(this, folder, filterText);
    }

    public SqlTab openSqlTab(DTabFolder folder, ConnectionGroup connectionItem, String tabName) {
        return TabOpener.openSqlTab(this, folder, connectionItem, tabName);
    }

    public void openSql(String sql) {
        openSqlEditor(tabFolder.getActiveFolder(), sql);
    }

    public void openSqlEditor(DTabFolder folder, String sql) {
        ScriptEditors.openSqlEditor(this, folder, sql);
    }

    public boolean openWithCallbacks(DTabFolder folder, Consumer success, Consumer openFailure, String sql) {
        return ScriptEditors.openTextTab(this, folder, ActionCallbacks.of(success, openFailure), sql);
    }

    public void openIntelliShell(DTabFolder folder, ActionCallbacks callbacks, String viewName) {
        ScriptEditors.openIntelliShell(folder, callbacks, viewName);
    }

    /** Opens an IntelliShell in the folder on the request's target, its script starting with the text (null for the request's command). */
    public void runWith(DTabFolder folder, ActionCallbacks request, String origin) {
        // The origin names where the request came from (the tree, the AI helper, a saved query);
        // the script starts with the request's command.
        ScriptEditors.openIntelliShell(folder, request, null);
    }

    public ActionHandler getHistory() {
        return eventHub.newHandler();
    }

    public boolean revealNode(ConnectionTreeNode item2, boolean showProperties) {
        // Looks up the tree item matching the node among the tree's items and returns false when
        // none matches. Otherwise it expands, scrolls to and selects the item, then refreshes the
        // tree with showProperties as the focus flag.
        OpenConnectionsTreeView treeView = mainLayout.getTreeView();
        Tree tree = treeView.getTreeViewer().getTree();
        TreeItem item = TreeItemLookup.find(tree.getItems(), item2);
        if (item == null) return false;

        item.setExpanded(true);
        tree.showItem(item);
        tree.setSelection(item);

        treeView.refreshTree(showProperties);
        return true;
    }

    public boolean isConnectionActive(MongoServerConnection connection) {
        return ViewCleanup.isConnectionInUse(connection);
    }

    public void disconnectConnection(MongoServerConnection connection) {
        ViewCleanup.closeViewsFor(connection);
    }

    public void clearMenus() {
        menuManager.updateNotificationArea();
    }

    public void refreshTabs() {
        tabFolder.refreshTabs();
    }

    public void updateLayout() {
        // The sidebar lays itself out while the window is built, before the tab area exists.
        if (tabFolder != null) tabFolder.updateLayout();
    }

    public void resetTabs(boolean recreate) {
        // The tabs are refreshed again only when recreate is true.
        tabFolder.resetTabs();
        if (recreate)
            refreshTabs();
    }

    /** Builds back the collection tabs of the last session, with their query and view as saved. */
    public void restoreTabs() {
        // A tab item is created before each restore attempt, so the restored tab finds its item in
        // the CompositeKind. The loop ends when restore returns null, and the last, unused item is
        // disposed, so an empty saved session leaves no blank tab. Each restored tab gets its name
        // and finishInit before it is added.
        DTabFolder folder = tabFolder.getActiveFolder();
        TabItem item = tabFolder.createTab(folder);
        CollectionTab tab;
        while ((tab = Restorable.restore(CollectionTab.class, new CompositeKind("parent", folder, "tabItem", item, "appWindow", this))) != null) {
            item.setText(tab.getTabName());
            tab.finishInit();
            tabFolder.add(item);
            item = tabFolder.createTab(folder);
        }
        item.dispose();
    }

    public void runPendingTasks() {
        // The tabs are refreshed before the tasks run, and the tasks run in the order they were
        // added.
        refreshTabs();
        pendingTasks.forEach((Consumer<Runnable>) Runnable::run);
    }

    public void addPendingTask(Runnable task) {
        pendingTasks.add(task);
    }

    public void removePendingTask(Runnable task) {
        pendingTasks.remove(task);
    }

    public void resetAccount() {
        // Runs on account change: menus, pending tasks, every shell's menu bar, the tree and the
        // history are reset, then team sharing and the query manager's collab flag are set. The
        // share session restarts on a pool thread through CompletableFuture.runAsync, so the UI
        // thread does not wait for it. Invites and the email check run only while team sharing is
        // enabled, and the MongoApp is told last.
        clearMenus();
        runPendingTasks();
        panelManager.getAllStates().forEach(ShellMenuBar::refresh);
        getTreeView().getTreeViewer().refresh();
        HistoryManager.reset();
        mainLayout.applyTeamSharing(true);
        setCollabEnabled(FeatureFlag.TEAM_SHARING.isEnabled());
        CompletableFuture.runAsync(() -> ShareSession.INSTANCE.restart(0L));
        if (FeatureFlag.TEAM_SHARING.isEnabled()) {
            InviteManager.INSTANCE.resetInvites();
            menuManager.checkEmailVerification();
        }
        mongoApp.onAccountReset();
    }

    public void setCollabEnabled(boolean enabled) {
        // Nothing happens when no QueryManager tab is found.
        Pair pair = findExtension(QueryManager.class);
        if (pair != null) ((QueryManager) pair.getSecond()).setCollabEnabled(enabled);
    }

    public ConnectionsView getLayoutManager() {
        return mainLayout;
    }

    public boolean isTreeCollapsed() {
        return mainLayout.isCollapsed();
    }

    public void setTreeCollapsed(boolean collapsed) {
        if (collapsed) mainLayout.collapseSidebar(); else mainLayout.expandSidebar();
    }

    public AppWindowFactory captureLayoutState() {
        // Writes six keys, boxing the int weight arrays into Lists; the restoring constructor
        // reads the same keys. Weights of {30000, 970000} are stored as [30000, 970000].
        AppWindowFactory factory = new AppWindowFactory(this);
        SettingsMap settings = factory.getSettings();
        settings.put("window.openConnectionsTree.weights", (List) Arrays.stream(splitter.getWeights()).boxed().collect(Collectors.toList()));
        settings.put("window.openConnectionsTree.expandedWeights", (List) Arrays.stream(expandedWeights).boxed().collect(Collectors.toList()));
        settings.put("window.openConnectionsTree.treeViewWeights", mainLayout.getSplitWeights());
        settings.put("window.openConnectionsTree.collapsed", mainLayout.isCollapsed());
        settings.put("window.taskBar.minimized", mainLayout.isOperationsHidden());
        settings.put("window.taskBar.poppedOut", mainLayout.isOperationsDetached());
        return factory;
    }

    /** Runs the task once the window is built, after the events already queued; not once the window is gone. */
    void scheduleAfterSetup(Runnable task) {
        // Disposal is checked when the task runs rather than when it is queued, so a window closed
        // in between skips the task.
        shell.getDisplay().asyncExec(() -> {
            if (!shell.isDisposed()) task.run();
        });
    }

    /** Whether the window is built: its sidebar and tab area exist and it is not closing. */
    public boolean isReady() {
        return mainLayout != null && tabFolder != null && !closing;
    }

    // The tools of the global toolbar and the menus, by their labels; the origin names the
    // caller for telemetry ("globalToolbar", "shellMenu").

    public void openCollectionViewer(String origin) {
        CollectionViewOpener.openCollection(this, origin);
    }

    public void openIntelliShell(String origin) {
        // The IntelliShell opens on the current tab folder info, through the tree view's filter
        // handler.
        getTreeView().getFilterHandler().openIntelliShell(tabFolder.getCurrentInfo(), origin);
    }

    public void openSqlQuery(String origin) {
        getTreeView().getFilterHandler().openSqlTabInCurrent(origin);
    }

    public void openAggregationEditor(String origin) {
        getTreeView().getFilterHandler().openAggregationEditor(origin);
    }

    /** Compare and Sync, Schema Explorer and the server views. */
    public ViewLauncher getToolLauncher() {
        return eventHub;
    }

    public void openTask(TaskType type) {
        // Runs on the active folder, through runOperationOnActive.
        runOperationOnActive(type);
    }

    public void openTasks() {
        // The returned tab is not used here; the call is made only so that the tasks tab opens.
        getTasksTab();
    }

    public void openUserManagement() {
        openUsersTab();
    }

    public void openRoleManagement() {
        openRolesTab();
    }

    public void openExport() {
        // The export flow runs on the active folder, as the import flow below does.
        ImportExportActions.runExportFlow(this, tabFolder.getActiveFolder());
    }

    public void openImport() {
        ImportExportActions.runImportFlow(this, tabFolder.getActiveFolder());
    }

    public void openQueryManager() {
        QueryManagerOpener.openQueryManager(this);
    }

    public void showAiHelperMessage(AiHelperMessage message) {
        AiHelperGlobalActions.openAiHelperWithMessage(this, message);
    }

}
