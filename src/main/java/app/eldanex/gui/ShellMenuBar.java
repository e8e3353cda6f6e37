/*
 * Builds the main window's SWT menu bar and keeps its items in step with the selection, the
 * license and the open connections. The File, Collection, Index and Help menus are built here. The
 * Edit, Database, Document, GridFs and View menus come from helper objects that share the same
 * bar, connection supplier and shortcut table. Many item fields are created only when the license
 * has the matching feature, so they can be null. createMenuBar or create must run before refresh,
 * updateMenuState or the setters. After that, show-time listeners and updateMenuState change
 * labels and enabled state, and the File menu's server items switch between plain items and
 * per-server submenus.
 */
package app.eldanex.gui;

import static t3.utils.actions.MenuAction.*;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;
import org.jetbrains.annotations.NotNull;

import t3.eldanex.gui.intellishell.script.UnitsView;
import t3.eldanex.gui.query.SavedQueriesTab;
import t3.eldanex.gui.query.SavedQueriesTab;
import t3.eldanex.gui.wizard.SettingsImporter;
import t3.eldanex.gui.whatsnew.WhatsNew;
import t3.tasks.ui.TaskType;
import app.utils.DocLinks;
import app.utils.Edition;
import app.utils.Feature;
import app.utils.FeatureFlag;
import app.utils.DocumentMessages;
import app.utils.PermissionChecker;
import app.utils.PlatformUtils;
import app.utils.VisualQueryTaskPanel;
import t3.utils.connman.model.ServerEntry;
import app.utils.docsview.DocsPanel;
import t3.utils.gui.ActionMenuItem;
import t3.utils.gui.panels.PreferencesDialogLauncher;
import t3.utils.gui.preferences.model.ConfiguredPreferenceDialog;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.gui.osx.CocoaUIEnhancer;
import t3.utils.policy.AdminPolicy;
import t3.utils.settings.AiSettingsChecker;
import t3.utils.settings.keys.SettingKey;
import t3.utils.settings.SessionSettings;
import t3.utils.keys.KeyBindings;
import t3.utils.actions.MenuAction;
import t3.utils.shortcuts.ShortcutTable;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.tabs.TabFolderManager;
import t3.utils.swt.tabs.TabContent;
import t3.utils.logging.TelemetryReporter;
import t3.utils.connlist.ColorableItem;
import t3.utils.tutorials.InAppTutorial;

/**
 * Keeps references to the items that change after construction, so later calls can enable, relabel
 * or replace them without searching the menu tree.
 */
public class ShellMenuBar {
    /**
     * Owning window; the item actions call into it, and the listener objects built here receive
     * this menu bar and can reach it.
     */
    final AppWindow appWindow;

    /**
     * Created once per instance and handed to EditMenuController and ViewMenu, so every menu
     * registers its shortcuts in one table; it is not recreated when refresh rebuilds the menus.
     */
    private final ShortcutTable shortcutTable = new ShortcutTable();

    /**
     * Read at click time by the lambdas below and through this::getConnection by the helpers, so
     * setConnection redirects existing items without a rebuild.
     */
    TabFolderManager connection;
    private Menu menuBar;
    /**
     * Enables the Connect... item and, on a Mac, decides whether the application menu is hooked
     * instead of adding an Exit item.
     */
    private final boolean allowConnect;
    /**
     * False during the first buildMenus, which lets createExitItem hook the Mac application menu
     * once; later rebuilds from refresh see true and skip the hook.
     */
    private boolean menuBuilt;
    /**
     * Edition that the current menus were built for; refresh compares it with the license's
     * current edition.
     */
    private Edition edition;
    /**
     * These are filled by buildFileMenu and the Load/Save submenu builders; the query and task
     * entries stay null when their feature is not licensed.
     */
    private ActionMenuItem intelliShellItem, openSqlItem, openTasksItem, loadMenuItem, saveMenuItem,
            loadQueryItem, saveQueryItem, saveQueryAsItem,
            loadFileItem, saveFileItem, saveFileAsItem,
            loadTaskItem, saveTaskItem, saveTaskAsItem;
    ActionMenuItem openCollectionTabItem;
    ActionMenuItem openAggregationItem;
    ActionMenuItem openMapReduceItem;
    ActionMenuItem searchItem;
    ActionMenuItem showVqbItem;
    ActionMenuItem showAiHelperItem;

    // server-related items, turned into submenus when multiple connections are open
    ActionMenuItem serverChartsItem;
    ActionMenuItem serverStatusItem;
    ActionMenuItem serverBuildInfoItem;
    private ActionMenuItem quickstartItem;

    public TabFolderManager getConnection() {
        return connection;
    }

    /**
     * Tri-state mode of the File menu's server items: null means they are still the items built by
     * buildFileMenu, FALSE means single push items with listeners, and TRUE means cascades with
     * one entry per server.
     */
    private Boolean collectionMode = null;
    /**
     * Source tag passed to telemetry when the validator editor is opened from this menu.
     */
    protected static final String SHELL_MENU_ID = "shellMenu";
    ActionMenuItem exportItem, importItem;
    private ActionMenuItem copyCollectionItem;
    ActionMenuItem addIndexItem, addValidatorItem, addViewItem;

    // Helper objects for menu initialization
    private EditMenuController connectionMenuHelper;
    private GridFsMenu indexMenuHelper;
    private DocumentMenuBuilder tasksMenuHelper;
    private DatabaseMenuBuilder queryMenuHelper;

    /**
     * ViewMenu helper; updateMenuState reaches it through getToolbarState, which returns null
     * until buildMenus has run.
     */
    private ViewMenu toolbarState;

    /**
     * With allowConnect false, Connect... is disabled, and createExitItem adds a plain Exit item
     * even on a Mac.
     */
    public ShellMenuBar(AppWindow w, TabFolderManager connection) {
        this(w, connection, false);
    }

    /**
     * Only stores its arguments; no widget exists until create or createMenuBar runs.
     */
    public ShellMenuBar(AppWindow w, TabFolderManager connection, boolean allowConnect) {
        this.connection = connection;
        this.appWindow = w;
        this.allowConnect = allowConnect;
    }

    /**
     * Streamlined method to create a menu bar for a shell.
     * @param shell the shell to create the menu bar in
     */
    public void createMenuBar(Shell shell) {
        // SWT.BAR makes this the shell's menu bar rather than a pop-up or drop-down menu.
        menuBar = new Menu(shell, SWT.BAR);
        // The menus are filled before the bar is attached to the shell.
        buildMenus();
        shell.setMenuBar(menuBar);
        // Set only after the first build, so that build still sees false and installs the Mac
        // application-menu hook.
        menuBuilt = true;
    }

    /**
     * Creates the shell menus.
     */
    public void create() {
        // Uses the shell of the current connection manager, so connection must be non-null at this
        // point.
        createMenuBar(connection.getShell());
    }

    /**
     * Updates this shell menu with current application status: edition and others.
     * By default the shell menu is populated when the application is started.
     * This method is necessary to update the shell menu if a user activate a new edition.
     */
    public void refresh() {
        // menuBar is null until createMenuBar has run, so refresh must be called only after it; a
        // disposed bar or a closing window skips the rebuild.
        if (menuBar.isDisposed() || appWindow.isClosing()) {
            return;
        }
        // recreate menus because of edition change
        if (edition == Edition.FREE || PermissionChecker.getLicense().getEdition() == Edition.FREE) {
            if (edition != PermissionChecker.getLicense().getEdition()) {
                // remove all existing menus
                for (MenuItem menuItem : menuBar.getItems()) {
                    // getItems returns a new array, so disposing inside the loop does not disturb
                    // iteration; the bar is empty before buildMenus adds items again.
                    menuItem.dispose();
                }
                // recreate them
                this.collectionMode = null;
                buildMenus();
            }
        }
    }

    private void buildMenus() {
        // Recorded first so that refresh can later detect an edition change; the menus are then
        // created in order, File first and Help last.
        edition = PermissionChecker.getLicense().getEdition();
        buildFileMenu();

        // Helpers get method references rather than the current value, so they always act on
        // whatever connection is set when an item is used.
        connectionMenuHelper = new EditMenuController(appWindow, menuBar, this::getConnection, shortcutTable);
        connectionMenuHelper.populateEditMenu();

        queryMenuHelper = new DatabaseMenuBuilder(appWindow, menuBar, this::getConnection, this::hasActiveConnection);
        queryMenuHelper.buildDatabaseMenu();

        buildCollectionMenu();
        buildIndexMenu();

        tasksMenuHelper = new DocumentMenuBuilder(appWindow, menuBar, this::getConnection);
        tasksMenuHelper.buildDocumentMenu();

        indexMenuHelper = new GridFsMenu(appWindow, menuBar, this::getConnection, this::hasActiveConnection);
        indexMenuHelper.populate();

        toolbarState = new ViewMenu(appWindow, menuBar, this::getConnection, shortcutTable);
        toolbarState.createMenuItems();

        buildHelpMenu();

        // Runs after every builder, so it sees the final contents of all menus, including those
        // filled by the helpers.
        removeEmptyMenus();
    }

    // File
    void buildFileMenu() {
        // The & marks the mnemonic letter in the label.
        Menu fileMenu = MenuItems.createSubmenu(menuBar, "&File");
        createConnectItem(fileMenu);
        // Each group ends with a separator; removeEmptyMenus removes one left as the last item of
        // a menu on the bar.
        MenuHelper.addTrailingSeparator(fileMenu);

        // Kept as a local and passed to MenuShownAdapter, which receives it for show-time updates.
        ActionMenuItem addDbItem = MenuItems.createRunnableItem(fileMenu, "&Add Database...", appWindow.getTreeHelper()::addDatabase, SWT.PUSH);

        MenuHelper.addTrailingSeparator(fileMenu);
        intelliShellItem = createIntelliShellItem(fileMenu);
        openSqlItem = createSqlItem(fileMenu);
        openTasksItem = createTasksItem(fileMenu);
        searchItem = createSearchItem(fileMenu);
        // Null when SQL_IMPORT is not licensed; it is still handed to the show listener.
        ActionMenuItem sqlConnectionsItem = createSqlConnectionsItem(fileMenu);

        MenuHelper.addTrailingSeparator(fileMenu);
        loadMenuItem = createLoadMenu(fileMenu);
        saveMenuItem = createSaveMenu(fileMenu);

        MenuHelper.addTrailingSeparator(fileMenu);
        // The charts item exists only with SERVER_STATUS_CHARTS; a null field makes
        // addSingleConnectionItems and addConnectionSubmenus skip it.
        if (PermissionChecker.hasFeature(Feature.SERVER_STATUS_CHARTS)) {
            serverChartsItem = new ActionMenuItem(fileMenu, SWT.PUSH);
            serverChartsItem.setText("Server Status &Charts");
        } else {
            serverChartsItem = null;
        }
        // Created without listeners; a listener is added only when updateConnectionMenus replaces
        // these items, either on the item itself or on each per-server entry.
        serverStatusItem = new ActionMenuItem(fileMenu, SWT.PUSH);
        serverStatusItem.setText("Server Stat&us");
        serverBuildInfoItem = new ActionMenuItem(fileMenu, SWT.PUSH);
        serverBuildInfoItem.setText("Server &Build Info");

        // Added after the server items, so Exit (or nothing, on a Mac) ends the menu.
        createExitItem(fileMenu);
        // The listener gets this menu bar, the File menu and the two optional items, so updates
        // made when the menu is shown can act on them.
        fileMenu.addMenuListener(new MenuShownAdapter(this, addDbItem, fileMenu, sqlConnectionsItem));
    }

    /** Create server version items in File menu - each item will have a sub-menu if more than one server connection is open.
     * Each sub-menu will contain an item for every open server connection. */
    final void updateConnectionMenus(Menu fileMenu, OpenConnectionsTreeView openConnections) {

        // get connection options object from treeitem in pane
        final Object[] oc = Arrays.stream(openConnections.getSelectedItems()).map(Widget::getData).toArray();
        // Only the first selected tree item is used; its data is cast to ColorableItem to reach
        // its connection.
        ColorableItem rootItem = null;
        if (oc.length > 0) {
            rootItem = (ColorableItem) oc[0];
        }
        // Only the servers of the selected item's connection count; each one is later used as a
        // ServerEntry.
        List servers =
                rootItem.getConnection().getServers().stream()
                        .filter(it -> it instanceof ServerEntry)
                        .collect(Collectors.toList());
        // The server count decides between one item per action and one submenu per action.
        final int num = servers.size();

        // Both null and FALSE give false here; only TRUE marks the submenus as already built.
        boolean cMode = Boolean.TRUE.equals(collectionMode);

        // create single item if just one server connected and items haven't been replaced yet, or if one server has disconnected
        if (!cMode && num > 1) {
            // Example: 3 servers with mode null or FALSE build the submenus. 3 servers with mode
            // TRUE match neither branch, so the existing submenus stay.
            addConnectionSubmenus(fileMenu, servers);
        } else if (collectionMode == null || cMode && num <= 1) {
            // The condition reads null || (cMode && num <= 1) because && binds tighter. Mode null
            // gives single items the first time, TRUE with one server falls back to single items,
            // and FALSE with one server changes nothing.
            addSingleConnectionItems(fileMenu);
        }
    }

    /**
     * Create regular single-connection server-related items: server charts, status, and build info
     */
    private void addSingleConnectionItems(Menu fileMenu) {
        // recreate server charts item, if charts are available in this edition
        collectionMode = Boolean.FALSE;
        // Skipped when charts are not licensed (null field) or the item was already disposed.
        if (!SwtUtils.isNullOrDisposed(serverChartsItem)) {
            // The replacement keeps the old position and text but not the listeners, so the
            // listener is added again on the new item.
            serverChartsItem = replaceMenuItem(fileMenu, serverChartsItem, SWT.PUSH);
            serverChartsItem.addSelectionListener(new TreeActionListener(this));
        }

        // recreate server status item
        serverStatusItem = replaceMenuItem(fileMenu, serverStatusItem, SWT.PUSH);
        // Each single item gets a fresh listener that holds this menu bar.
        serverStatusItem.addSelectionListener(new ToggleViewAction(this));

        // recreate server build info item
        serverBuildInfoItem = replaceMenuItem(fileMenu, serverBuildInfoItem, SWT.PUSH);
        serverBuildInfoItem.addSelectionListener(new HelpMenuListener(this));
    }

    /**
     * Create submenus for additional server-related items.
     *
     * @param fileMenu the File menu from menubar
     * @param servers the server connections currently open
     */
    private void addConnectionSubmenus(Menu fileMenu, List servers) {
        // Set first, so a later call with more than one server sees TRUE and leaves these submenus
        // alone.
        collectionMode = Boolean.TRUE;

        // variables to hold the sub-menu instance for each item
        Menu chartMenu = null;

        // replace server charts item, if charts are available in this edition
        if (!SwtUtils.isNullOrDisposed(serverChartsItem)) {
            // CASCADE style is needed before a drop-down menu can be attached to the item.
            serverChartsItem = replaceMenuItem(fileMenu, serverChartsItem, SWT.CASCADE);
            // A Menu built on a MenuItem is a drop-down; setMenu then links it as that item's
            // submenu.
            chartMenu = new Menu(serverChartsItem);
            serverChartsItem.setMenu(chartMenu);
        }

        // replace server status item
        serverStatusItem = replaceMenuItem(fileMenu, serverStatusItem, SWT.CASCADE);
        // The status and build info submenus are always built, unlike the optional charts submenu.
        final Menu stMenu = new Menu(serverStatusItem);
        serverStatusItem.setMenu(stMenu);

        // replace server info item
        serverBuildInfoItem = replaceMenuItem(fileMenu, serverBuildInfoItem, SWT.CASCADE);
        final Menu bnfoMenu = new Menu(serverBuildInfoItem);
        serverBuildInfoItem.setMenu(bnfoMenu);

        // create submenu entries for each open connection
        final Iterator iter = servers.iterator();
        // Each element is cast to ServerEntry, which the instanceof filter in
        // updateConnectionMenus guarantees.
        while (iter.hasNext()) {
            // Every submenu entry's listener keeps its own ServerEntry, so a click acts on that
            // server only.
            final ServerEntry connectionOptions = (ServerEntry) iter.next();

            // add entries to charts menu, if charts are available in this edition
            if (chartMenu != null) {
                // Example: 2 servers with charts licensed give 3 submenus of 2 entries each, so 6
                // items in all, each labelled with the server's display name.
                MenuItem chartItem = new MenuItem(chartMenu, SWT.PUSH);
                chartItem.setText(connectionOptions.getDisplayName());
                chartItem.addSelectionListener(new RemoveConnectionAction(this,
                        connectionOptions));
            }

            // add entries to status menu
            MenuItem stMenuItem = new MenuItem(stMenu, SWT.PUSH);
            stMenuItem.setText(connectionOptions.getDisplayName());
            stMenuItem.addSelectionListener(new CloseConnectionListener(this,
                    connectionOptions));

            // add entries to info menu
            MenuItem bnfoMenuItem = new MenuItem(bnfoMenu, SWT.PUSH);
            bnfoMenuItem.setText(connectionOptions.getDisplayName());
            bnfoMenuItem.addSelectionListener(new ShowConnectionAction(this,
                    connectionOptions));
        }
    }

    /**
     * Swaps an item for a new one with a different style in the same slot. The item must currently
     * be in parentMenu; otherwise indexOf gives -1, which SWT rejects as an insert index.
     */
    private ActionMenuItem replaceMenuItem(Menu parentMenu, ActionMenuItem menuItem, int SWTCode) {
        // get current item index
        List<MenuItem> itemsList = Arrays.asList(parentMenu.getItems());
        // Arrays.asList wraps the fresh array from getItems only for the index lookup.
        int itemIndex = itemsList.indexOf(menuItem);

        // dispose of item and create new one with same index
        String itemText = menuItem.getText();
        // Disposing first puts the new item at the old index. Example: old item at index 9 of 12;
        // after dispose there are 11 items, and inserting at 9 restores 12 with the same order.
        menuItem.dispose();
        // Only the text is copied. Image, enabled state and listeners are not carried over, so
        // callers add their listeners again.
        ActionMenuItem item = new ActionMenuItem(parentMenu, SWTCode, itemIndex);
        item.setText(itemText);
        return item;
    }

    /**
     * The Collection menu is built in groups, each followed by a separator; optional items leave
     * gaps but not empty groups.
     */
    void buildCollectionMenu() {
        Menu collectionMenu = MenuItems.createSubmenu(menuBar, "Co&llection");

        openCollectionTabItem = createCollectionTabItem(collectionMenu);
        openAggregationItem = createAggregationItem(collectionMenu);
        openMapReduceItem = createMapReduceItem(collectionMenu);

        MenuHelper.addTrailingSeparator(collectionMenu);
        // Related items are bundled so CollectionMenuShownListener can update them when the menu
        // opens.
        final DocumentItems documentItems = createDocumentItems(collectionMenu);

        MenuHelper.addTrailingSeparator(collectionMenu);
        showVqbItem = createVqbItem(collectionMenu);
        showAiHelperItem = createAiHelperItem(collectionMenu);

        MenuHelper.addTrailingSeparator(collectionMenu);
        createExportItems(collectionMenu);

        MenuHelper.addTrailingSeparator(collectionMenu);
        createAddItems(collectionMenu);

        MenuHelper.addTrailingSeparator(collectionMenu);
        final CollectionStatsItems statsItems = createCollectionStatsItems(collectionMenu);

        MenuHelper.addTrailingSeparator(collectionMenu);
        CollectionEditItems editItems = createCollectionEditItems(collectionMenu);

        // Receives the three item bundles and the menu itself, so enabled state can be recomputed
        // each time the menu is shown.
        collectionMenu.addMenuListener(new CollectionMenuShownListener(this, documentItems, statsItems, editItems, collectionMenu));
    }

    protected void updateCopyItem(ConnectionOptions selectedCo,
            ConnectionOptions singleSelectedView, boolean viewVisible, ConnectionOptions singleSelectedVisibleView) {
        // The first two options decide the "Collection" label, pluralized by selectedCo.option19;
        // otherwise the visible view decides the "View" label. Both labelled branches take
        // enablement from viewVisible.
        if (selectedCo.option11 || singleSelectedView.option11) {
            SwtUtils.setText(copyCollectionItem, "Cop&y " + DocumentMessages.pluralize("Collection", selectedCo.option19));
            SwtUtils.setEnabled(copyCollectionItem, viewVisible);
        } else if (singleSelectedVisibleView.option11) {
            SwtUtils.setText(copyCollectionItem, "Cop&y " + DocumentMessages.pluralize("View", singleSelectedVisibleView.option19));
            SwtUtils.setEnabled(copyCollectionItem, viewVisible);
        } else {
            SwtUtils.setText(copyCollectionItem, "Cop&y Collection");
            // Only the fallback label forces the item off, whatever viewVisible is.
            SwtUtils.setEnabled(copyCollectionItem, false);
        }
        // Applied after every relabel, so the item keeps its MAIN_MENU_COLLECTION_COPY binding
        // whatever the new text is.
        KeyBindings.applyAccelerator(copyCollectionItem, MenuAction.MAIN_MENU_COLLECTION_COPY);
    }

    void updateOpenCollectionItem(ConnectionOptions selectedCo, ConnectionOptions singleSelectedView,
            ConnectionOptions maybeVis, boolean watching) {
        // When selectedCo.option33 is true the label reads "View Tab". Both other branches give the
        // same "Collection Tab" text, and the enabled state is decided separately.
        if (selectedCo.option33) {
            SwtUtils.setText(openCollectionTabItem, "&Open View Tab");
        } else if (singleSelectedView.option33 || maybeVis.option33) {
            SwtUtils.setText(openCollectionTabItem, "&Open Collection Tab");
        } else {
            SwtUtils.setText(openCollectionTabItem, "&Open Collection Tab");
        }
        // Enablement does not depend on which label was chosen; canOpenTab decides it from the
        // watch flag and all three options.
        SwtUtils.setEnabled(openCollectionTabItem, MenuItems.canOpenTab(watching, selectedCo, singleSelectedView, maybeVis));
    }

    /**
     * Builds the rename, duplicate, clear and drop items and bundles them in that fixed order for
     * the show listener.
     */
    @NotNull
    private CollectionEditItems createCollectionEditItems(Menu collectionMenu) {
        ActionMenuItem renameCollectionItem = MenuItems.createRunnableItem(collectionMenu,
                "Rena&me Collection...", appWindow.getTreeHelper()::renameCollection, SWT.PUSH);
        ActionMenuItem duplicateCollectionItem = MenuItems.createRunnableItem(collectionMenu,
                "D&uplicate Collection", () -> appWindow.getLayoutHelper().reset(), SWT.PUSH);
        ActionMenuItem clearCollectionItem = MenuItems.createRunnableItem(collectionMenu,
                "C&lear Collection", appWindow.getTreeHelper()::clearCollection, SWT.PUSH);
        ActionMenuItem dropCollectionItem = MenuItems.createRunnableItem(collectionMenu,
                "D&rop Collection", appWindow.getTreeHelper()::dropCollection, SWT.PUSH);
        return new CollectionEditItems(renameCollectionItem, duplicateCollectionItem,
                clearCollectionItem, dropCollectionItem);
    }

    /**
     * Builds the profiler, statistics and tool items. The mask, schema, reschema and compare
     * entries may be null when their feature is missing, and the bundle carries them as they are.
     */
    @NotNull
    private CollectionStatsItems createCollectionStatsItems(Menu collectionMenu) {
        // The item logs a telemetry event through the method reference passed here.
        ActionMenuItem queryProfilerItem = MenuItems.createQueryProfilerItem(collectionMenu, TelemetryReporter.INSTANCE::logQueryProfilerFromShellMenuCollection);
        ActionMenuItem showStatsItem = MenuItems.createRunnableItem(collectionMenu, "S&how Collection Statistics", appWindow::openCollectionStats, SWT.PUSH);
        ActionMenuItem maskItem = createFeatureItem(collectionMenu, "&Mask Collection/View", IconKey.DataMasking, TaskType.DATA_MASKING);
        ActionMenuItem schemaItem = createSchemaItem(collectionMenu);
        ActionMenuItem reschemaItem = createFeatureItem(collectionMenu, "Reschema...", IconKey.Reschema, TaskType.RESCHEMA);
        ActionMenuItem compareItem = createCompareItem(collectionMenu);
        return new CollectionStatsItems(queryProfilerItem, showStatsItem, maskItem, schemaItem, reschemaItem, compareItem);
    }

    /**
     * Update and Delete look up the documents panel at click time, so they act on the current
     * connection; when it has none, the click does nothing.
     */
    @NotNull
    private DocumentItems createDocumentItems(Menu collectionMenu) {
        ActionMenuItem insertDocumentItem = createInsertDocumentItem(collectionMenu);
        ActionMenuItem updateItem = MenuItems.createRunnableItem(collectionMenu, "Update Dialog...",
                () -> {
                    DocsPanel docs = appWindow.getDocs(connection);
                    if (docs != null) {
                        docs.openUpdateDialog(false);
                    }
                }, SWT.PUSH);
        ActionMenuItem deleteItem = MenuItems.createRunnableItem(collectionMenu, "Delete Dialog...",
                () -> {
                    DocsPanel docs = appWindow.getDocs(connection);
                    if (docs != null) {
                        docs.openRemoveDialog(false);
                    }
                }, SWT.PUSH);
        return new DocumentItems(insertDocumentItem, updateItem, deleteItem);
    }

    /**
     * createItemIfAllowed is feature-gated, so addValidatorItem and addViewItem may be null, as
     * createCompareItem's null check shows.
     */
    private void createAddItems(Menu collectionMenu) {
        addIndexItem = MenuItems.createRunnableItem(collectionMenu, "Add &Index...",
                appWindow.getTreeHelper()::addIndex, SWT.PUSH);
        addValidatorItem = MenuItems.createItemIfAllowed(collectionMenu, "Add / Edit &Validator...",
                Feature.ADD_EDIT_VALIDATORS,
                () -> {
                    // Telemetry is logged before the editor opens, tagged with SHELL_MENU_ID as
                    // the source.
                    TelemetryReporter.INSTANCE.logValidatorOpen(SHELL_MENU_ID);
                    appWindow.getTreeHelper().editValidator();
                });
        addViewItem = MenuItems.createItemIfAllowed(collectionMenu, "Add Vie&w Here...",
                Feature.AGGREGATION_EDITOR,
                () -> appWindow.getTreeHelper().addViewToSelected());
    }

    /**
     * Export and Import are always present; only the copy item depends on
     * COPY_CONNECTION_TREE_ITEMS.
     */
    private void createExportItems(Menu collectionMenu) {
        exportItem = MenuItems.createRunnableItem(collectionMenu, "&Export...",
                () -> appWindow.openExport(), SWT.PUSH);
        importItem = MenuItems.createRunnableItem(collectionMenu, "&Import...",
                () -> appWindow.openImport(), SWT.PUSH);
        // Created with a fixed label; updateCopyItem later relabels it and sets its enabled state.
        copyCollectionItem = MenuItems.createItemIfAllowed(collectionMenu, "Cop&y Collection",
                Feature.COPY_CONNECTION_TREE_ITEMS,
                () -> appWindow.getTreeView().dragHandler.onCopyRequested());
    }

    /**
     * All Index items stay local and are reached only through IndexMenuListener, which gets them
     * in this order.
     */
    void buildIndexMenu() {
        Menu indexMenu = MenuItems.createSubmenu(menuBar, "&Index");

        final ActionMenuItem editIndexItem = MenuItems.createRunnableItem(indexMenu, "&Edit Index...",
                appWindow.getTreeHelper()::editIndex, SWT.PUSH);
        final ActionMenuItem viewDetailsItem = MenuItems.createRunnableItem(indexMenu, "&View details",
                appWindow::openSelectedIndexProperties, SWT.PUSH);
        final ActionMenuItem copyIndexItem = MenuItems.createItemIfAllowed(indexMenu, "Cop&y Index",
                Feature.COPY_CONNECTION_TREE_ITEMS, () -> appWindow.getTreeView().searchHandler.copySelected());
        final ActionMenuItem dropIndexItem = MenuItems.createRunnableItem(indexMenu, "&Drop Index",
                () -> appWindow.getTreeHelper().dropIndexes(), SWT.PUSH);
        // Hide and UnHide call the same setter with true and false.
        final ActionMenuItem hideIndexItem = MenuItems.createRunnableItem(indexMenu, "&Hide Index",
                () -> appWindow.getTreeHelper().setIndexesHidden(true), SWT.PUSH);
        final ActionMenuItem unhideIndexItem = MenuItems.createRunnableItem(indexMenu, "&UnHide Index",
                () -> appWindow.getTreeHelper().setIndexesHidden(false), SWT.PUSH);
        indexMenu.addMenuListener(new IndexMenuListener(this, editIndexItem, viewDetailsItem, copyIndexItem,
                dropIndexItem, hideIndexItem, unhideIndexItem));
    }

    /**
     * The items added depend on several flags; ROBO removes the license, What's New, tutorial and
     * most link entries.
     */
    void buildHelpMenu() {
        // Help
        Menu helpMenu = MenuItems.createSubmenu(menuBar, "&Help");

        if (!FeatureFlag.ROBO.isEnabled()) {
            MenuItems.createRunnableItem(helpMenu, "My &License", () -> PreferencesDialogLauncher.openPreferences(connection.getShell(),
                    ConfiguredPreferenceDialog.PROFILE_AND_LICENSE), SWT.PUSH);
        }

        if (PermissionChecker.getLicense().isExtendedEdition()) {
        }

        // On a Mac no About item is added to Help.
        if (!PlatformUtils.isMac()) {
            MenuHelper.addTrailingSeparator(helpMenu);
            MenuItems.createRunnableItem(helpMenu, "&About...",
                    () -> appWindow.getPanelManager().openAboutDialog(connection.getShell()), SWT.PUSH);
        }
        MenuHelper.addTrailingSeparator(helpMenu);
        // Stored in a field so updateQuickstartItem can change it after settings change.
        quickstartItem = MenuItems.createRunnableItem(helpMenu, "Quickstart", () ->
                AppWindow.getInstance().showQuickstart(true), SWT.PUSH);
        // Called at once so the item starts with the enabled state from settings.
        updateQuickstartItem();
        if (!FeatureFlag.ROBO.isEnabled()) {
            MenuItems.createRunnableItem(helpMenu, "What's New",
                    () -> WhatsNew.show(connection.getConnectionInfo()), SWT.PUSH);
        }
        addUpdateItem(helpMenu);
        // Shown only when the ACCESS_MANAGER flag is on; the importer dialog opens on the main
        // shell.
        if (FeatureFlag.ACCESS_MANAGER.isEnabled()) {
            MenuItems.createRunnableItem(helpMenu, "Import Settings from DataForge Desktop",
                    () -> new SettingsImporter().openImportDialog(AppWindow.getShell()), SWT.PUSH);
        }

        // The support and feedback links appear only when the GlobalToolbar variant is the string
        // "B".
        if (AiSettingsChecker.getInstance().getVariant(SettingKey.GlobalToolbar).equals("B")) {
            MenuHelper.addTrailingSeparator(helpMenu);
            addLinkItem(helpMenu, "Contact Support", DocLinks.CONTACT_SUPPORT);
            addLinkItem(helpMenu, "Submit a Feature Request", DocLinks.FEATURE_REQUEST);
            addLinkItem(helpMenu, "Submit Feedback", DocLinks.FEEDBACK);
        }

        // Tutorials and documentation links appear only when ROBO is off.
        if (!FeatureFlag.ROBO.isEnabled()) {
            MenuHelper.addTrailingSeparator(helpMenu);
            createTutorialsMenu(helpMenu);
            addLinkItem(helpMenu, "Knowledge Base", DocLinks.KNOWLEDGE_BASE);
            MenuHelper.addTrailingSeparator(helpMenu);
            addLinkItem(helpMenu, "How to Set Up Your DataForge Licenses", DocLinks.LICENSE_SETUP);
            addLinkItem(helpMenu, "Getting Started with " + PermissionChecker.getProductName(), DocLinks.GETTING_STARTED);
            addLinkItem(helpMenu, "How to Query MongoDB with SQL", DocLinks.SQL_QUERY_GUIDE);
            addLinkItem(helpMenu, "Migration From SQL", DocLinks.SQL_MIGRATION);
        }
    }

    // drop menus that have no items left
    public void removeEmptyMenus() {
        // Only cascade items on the bar are checked; plain items stay as they are.
        for (MenuItem menuBarItem : menuBar.getItems()) {
            if ((menuBarItem.getStyle() & SWT.CASCADE) != 0) {
                Menu submenu = menuBarItem.getMenu();
                // Only the single last item is checked. Example: [A, sep] becomes [A], and [sep]
                // becomes empty, which then removes the header.
                if (submenu.getItemCount() != 0) {
                    // remove any trailing separator
                    MenuItem lastItem = submenu.getItem(submenu.getItemCount() - 1);
                    if ((lastItem.getStyle() & SWT.SEPARATOR) != 0) {
                        lastItem.dispose();
                    }
                }
                // A menu with no items left has its header item disposed, so the bar shows no
                // empty entry.
                if (submenu.getItemCount() == 0) {
                    menuBarItem.dispose();
                }
            }
        }
    }

    /**
     * Does nothing before buildHelpMenu has run or after the item is disposed.
     */
    public void updateQuickstartItem() {
        if (SwtUtils.isNullOrDisposed(quickstartItem)) {
            return;
        }

        // Enabled state follows the quickstart setting each time this is called; the tooltip is
        // set only on the disabled path.
        quickstartItem.setEnabled(AiSettingsChecker.getInstance().isQuickstartEnabled());
        if (!quickstartItem.getEnabled()) {
            quickstartItem.setToolTipText("Disabled in Preferences");
        }
    }

    /**
     * Updates the enabled state of Shell Menu Items according to currently selected
     * Tree item in Workspace.
     *
     * @param toggleModel update details
     */
    public void updateMenuState(ToggleOptions toggleModel) {
        // Each ToggleOptions flag is routed to one or more items, and several items combine
        // several flags.
        setCollectionTabEnabled(toggleModel.option01);
        setAggregationEnabled(toggleModel.option02);
        setIntelliShellEnabled(toggleModel.option03);
        setMapReduceEnabled(toggleModel.option05);
        setVqbEnabled(toggleModel.option06);
        setAiHelperEnabled(toggleModel.option17);

        // Refresh View is on when any of the four listed options is set.
        getToolbarState().setRefreshViewEnabled(
                toggleModel.option07 || toggleModel.option03 || toggleModel.option04 || toggleModel.option02);
        getToolbarState().setHistoryEnabled(toggleModel.option08);
        // Runs before the load setters because those can only switch Load back on. Example:
        // options 09 to 12 false and 13 true: Load and Save go off, then setLoadFileEnabled turns
        // Load on again, while Save stays off.
        setLoadSaveEnabled(toggleModel.option09 || toggleModel.option10 || toggleModel.option11 || toggleModel.option12);
        setSaveFileEnabled(toggleModel.option09);
        // Both save labels switch to "script" when option11 is set; option10 or option11 enables
        // them.
        setSaveQueryLabels(toggleModel.option10 || toggleModel.option11, toggleModel.option11);
        setLoadFileEnabled(toggleModel.option09 || toggleModel.option13 || toggleModel.option14);
        // The load label switches to "script" for option11 or option14, and four options can
        // enable it.
        setLoadQueryLabels(toggleModel.option10 || toggleModel.option11 || toggleModel.option13 || toggleModel.option14, toggleModel.option11 || toggleModel.option14);
        setTaskMenusEnabled(toggleModel.option12);
        getToolbarState().setViewModeItemsEnabled(toggleModel.option15);
    }

    /**
     * Each of these setters passes a field that may be null when its feature was not licensed.
     */
    public void setCollectionTabEnabled(boolean enabled) {
        SwtUtils.setEnabled(openCollectionTabItem, enabled);
    }

    public void setAggregationEnabled(boolean enabled) {
        SwtUtils.setEnabled(openAggregationItem, enabled);
    }

    public void setIntelliShellEnabled(boolean enabled) {
        SwtUtils.setEnabled(intelliShellItem, enabled);
    }

    public void setSqlEnabled(boolean enabled) {
        SwtUtils.setEnabled(openSqlItem, enabled);
    }

    public void setTasksEnabled(boolean enabled) {
        SwtUtils.setEnabled(openTasksItem, enabled);
    }

    public void setMapReduceEnabled(boolean enabled) {
        SwtUtils.setEnabled(openMapReduceItem, enabled);
    }

    public void setVqbEnabled(boolean enabled) {
        SwtUtils.setEnabled(showVqbItem, enabled);
    }

    public void setAiHelperEnabled(boolean enabled) {
        SwtUtils.setEnabled(showAiHelperItem, enabled);
    }

    // Script
    public void setLoadSaveEnabled(boolean enabled) {
        // "Load..." and "Save..."
        SwtUtils.setEnabled(loadMenuItem, enabled);
        // Applies the same state to both cascade parents; the load setters below can override Load
        // afterwards.
        SwtUtils.setEnabled(saveMenuItem, enabled);
    }

    /**
     * Save file and Save file as always share one state.
     */
    public void setSaveFileEnabled(boolean enabled) {
        // "Save file"
        SwtUtils.setEnabled(saveFileItem, enabled);
        SwtUtils.setEnabled(saveFileAsItem, enabled);
    }

    public void setLoadFileEnabled(boolean enabled) {
        // "Load file"
        if (enabled) {
            // Enabling the child also enables its parent Load cascade, but disabling never turns
            // the parent off.
            SwtUtils.setEnabled(loadMenuItem, true);
        }
        SwtUtils.setEnabled(loadFileItem, enabled);
    }

    /**
     * State and text are set on both save entries, so the labels always match.
     */
    public void setSaveQueryLabels(boolean enabled, boolean asScript) {
        // "Save query" and "Save query as"
        SwtUtils.setEnabled(saveQueryItem, enabled);
        SwtUtils.setEnabled(saveQueryAsItem, enabled);
        // Labels keep their & mnemonics when they switch between query and script.
        SwtUtils.setText(saveQueryItem, asScript ? "&Save script" : "&Save query");
        SwtUtils.setText(saveQueryAsItem, asScript ? "Save script &as" : "Save query &as");
    }

    /**
     * Like setLoadFileEnabled, this only ever switches the Load parent on.
     */
    public void setLoadQueryLabels(boolean enabled, boolean asScript) {
        // "Load query"
        if (enabled) {
            SwtUtils.setEnabled(loadMenuItem, true);
        }
        SwtUtils.setEnabled(loadQueryItem, enabled);
        SwtUtils.setText(loadQueryItem, asScript ? "&Load script" : "&Load query");
    }

    /**
     * All three task entries share one state and may be null without TASKS.
     */
    public void setTaskMenusEnabled(boolean enabled) {
        SwtUtils.setEnabled(loadTaskItem, enabled);
        SwtUtils.setEnabled(saveTaskItem, enabled);
        SwtUtils.setEnabled(saveTaskAsItem, enabled);
    }

    public ViewMenu getToolbarState() {
        return this.toolbarState;
    }

    /**
     * @param con the connection to set
     */
    public void setConnection(TabFolderManager con) {
        // The lambdas and helper suppliers read the field on use, so the new manager takes effect
        // without rebuilding the menus.
        this.connection = con;
    }

    /**
     * Passed as a supplier to DatabaseMenuBuilder and GridFs, which check it when they need it; a
     * disposed manager counts as inactive.
     */
    public boolean hasActiveConnection() {
        return connection != null && !connection.isDisposed();
    }

    public ShortcutTable getShortcutTable() {
        return shortcutTable;
    }

    /** Create the Connect... file menu item. */
    protected ActionMenuItem createConnectItem(final Menu menu) {
        // Registered in the shared shortcut table so the shortcut and the item share one binding.
        ActionMenuItem connectItem = MenuItems.createLabelItem(menu, "Co&nnect...");
        KeyBindings.bindShortcut(connectItem, MAIN_MENU_FILE_CONNECT, shortcutTable);
        connectItem.addSelectionListener(new ActivateTabSelectionAdapter(this));
        // Connect... is created in every case and only disabled when allowConnect is false.
        connectItem.setEnabled(allowConnect);
        return connectItem;
    }

    /** Create the Load submenu. */
    protected ActionMenuItem createLoadMenu(final Menu menu) {
        // The submenu is created first so it can be attached to the cascade item; the returned
        // item is what setLoadSaveEnabled and the load setters enable.
        Menu submenu = new Menu(menu);
        ActionMenuItem saveItem = new ActionMenuItem(menu, SWT.CASCADE);
        saveItem.setImage(IconRegistry.getImage(IconKey.Open));
        saveItem.setText("&Load");
        saveItem.setMenu(submenu);

        // The query and task entries may be null without their features; Load file is always
        // created.
        loadQueryItem = createLoadQueryItem(submenu);
        loadFileItem = createLoadFileItem(submenu);
        loadTaskItem = createLoadTaskItem(submenu);

        return saveItem;
    }

    /** Create the Save submenu. */
    protected ActionMenuItem createSaveMenu(final Menu menu) {
        // Builds the three save groups, query, file and task, each separated from the next.
        Menu submenu = new Menu(menu);
        ActionMenuItem saveItem = new ActionMenuItem(menu, SWT.CASCADE);
        saveItem.setImage(IconRegistry.getImage(IconKey.Save));
        saveItem.setText("&Save");
        saveItem.setMenu(submenu);

        saveQueryItem = createSaveQueryItem(submenu);
        saveQueryAsItem = createSaveQueryAsItem(submenu);
        // removeEmptyMenus looks only at menus directly on the bar, not at this nested submenu.
        MenuHelper.addTrailingSeparator(submenu);
        saveFileItem = createSaveFileItem(submenu);
        saveFileAsItem = createSaveFileAsItem(submenu);
        MenuHelper.addTrailingSeparator(submenu);
        saveTaskItem = createSaveTaskItem(submenu);
        saveTaskAsItem = createSaveTaskAsItem(submenu);

        return saveItem;
    }

    protected ActionMenuItem createLoadFileItem(final Menu menu) {
        ActionMenuItem openFileItem = MenuItems.createLabelItem(menu, "&Load file");
        openFileItem.setImage(IconRegistry.getImage(IconKey.OpenFile));
        openFileItem.addSelectionListener(new LaunchSelectionAdapter(this));
        KeyBindings.bindShortcut(openFileItem, MAIN_MENU_FILE_OPEN_FILE, shortcutTable);
        return openFileItem;
    }

    /**
     * Null without SAVED_QUERIES_AND_HISTORY; the caller stores whatever comes back.
     */
    protected ActionMenuItem createLoadQueryItem(final Menu menu) {
        if (!PermissionChecker.hasFeature(Feature.SAVED_QUERIES_AND_HISTORY)) {
            return null;
        }
        ActionMenuItem openItem = MenuItems.createLabelItem(menu, "&Load query");
        openItem.setImage(IconRegistry.getImage(IconKey.Open));
        // The target is found at click time. A UnitsView is swapped for its query tab, and only a
        // SavedQueriesTab loads; any other tab makes the click do nothing.
        openItem.addListener(SWT.Selection, event -> {
            TabContent currentTab = connection.getActiveTabContent();
            if (currentTab instanceof UnitsView) {
                currentTab = ((UnitsView) currentTab).getQueryTab();
            }
            if (currentTab instanceof SavedQueriesTab) {
                ((SavedQueriesTab) currentTab).loadQuery();
            }
        });
        KeyBindings.bindShortcut(openItem, MAIN_MENU_QUERY_LOAD_QUERY, shortcutTable);
        return openItem;
    }

    /**
     * Same pattern as the query loader, but only a VisualQueryTaskPanel can load a task.
     */
    protected ActionMenuItem createLoadTaskItem(final Menu menu) {
        if (!PermissionChecker.hasFeature(Feature.TASKS)) {
            return null;
        }
        ActionMenuItem openItem = MenuItems.createLabelItem(menu, "&Load task");
        openItem.setImage(IconRegistry.getImage(IconKey.OpenTask));
        openItem.addListener(SWT.Selection, event -> {
            TabContent currentTab = connection.getActiveTabContent();
            if (currentTab instanceof VisualQueryTaskPanel) {
                ((VisualQueryTaskPanel)currentTab).loadTask();
            }
        });
        KeyBindings.bindShortcut(openItem, MenuAction.MAIN_MENU_TASK_LOAD_TASK, shortcutTable);
        return openItem;
    }

    /**
     * Always created; it shares its enabled state with Save file as through setSaveFileEnabled.
     */
    protected ActionMenuItem createSaveFileItem(final Menu menu) {
        ActionMenuItem saveFileItem = MenuItems.createLabelItem(menu, "&Save file");
        saveFileItem.setImage(IconRegistry.getImage(IconKey.SaveAsFile));
        saveFileItem.addSelectionListener(new FieldSelectionAdapter(this));
        KeyBindings.bindShortcut(saveFileItem, MAIN_MENU_FILE_SAVE_FILE, shortcutTable);
        return saveFileItem;
    }

    protected ActionMenuItem createSaveFileAsItem(final Menu menu) {
        ActionMenuItem saveFileAsItem = MenuItems.createLabelItem(menu, "Save file &as");
        saveFileAsItem.setImage(IconRegistry.getImage(IconKey.SaveAsFile));
        saveFileAsItem.addSelectionListener(new ItemActionListener(this));
        KeyBindings.bindShortcut(saveFileAsItem, MAIN_MENU_FILE_SAVE_FILE_AS, shortcutTable);
        return saveFileAsItem;
    }

    /**
     * Saves only when the active tab is a SavedQueriesTab; unlike loading, a UnitsView is not
     * swapped for its query tab.
     */
    protected ActionMenuItem createSaveQueryItem(final Menu menu) {
        if (!PermissionChecker.hasFeature(Feature.SAVED_QUERIES_AND_HISTORY)) {
            return null;
        }
        final ActionMenuItem queryMenuItem = MenuItems.createLabelItem(menu, "&Save query");
        queryMenuItem.setImage(IconRegistry.getImage(IconKey.Save));
        queryMenuItem.addListener(SWT.Selection, event -> {
            TabContent tab = connection.getActiveTabContent();
            if (tab instanceof SavedQueriesTab) {
                ((SavedQueriesTab)tab).saveQuery();
            }
        });
        KeyBindings.bindShortcut(queryMenuItem, MAIN_MENU_QUERY_SAVE_QUERY, shortcutTable);
        return queryMenuItem;
    }

    /**
     * Same checks as Save query; only the final call differs.
     */
    protected ActionMenuItem createSaveQueryAsItem(final Menu menu) {
        if (!PermissionChecker.hasFeature(Feature.SAVED_QUERIES_AND_HISTORY)) {
            return null;
        }
        final ActionMenuItem queryMenuItem = MenuItems.createLabelItem(menu, "Save query &as");
        queryMenuItem.setImage(IconRegistry.getImage(IconKey.Save));
        queryMenuItem.addListener(SWT.Selection, event -> {
            TabContent tab = connection.getActiveTabContent();
            if (tab instanceof SavedQueriesTab) {
                ((SavedQueriesTab)tab).saveQueryAs();
            }
        });
        KeyBindings.bindShortcut(queryMenuItem, MAIN_MENU_QUERY_SAVE_QUERY_AS, shortcutTable);
        return queryMenuItem;
    }

    /**
     * The task save entries act only when the active tab is a VisualQueryTaskPanel.
     */
    protected ActionMenuItem createSaveTaskItem(final Menu menu) {
        if (!PermissionChecker.hasFeature(Feature.TASKS)) {
            return null;
        }
        ActionMenuItem saveTaskItem = MenuItems.createLabelItem(menu, "&Save task");
        saveTaskItem.setImage(IconRegistry.getImage(IconKey.SaveAsTask));
        saveTaskItem.addListener(SWT.Selection, event -> {
            TabContent tab = connection.getActiveTabContent();
            if (tab instanceof VisualQueryTaskPanel)
                ((VisualQueryTaskPanel)tab).saveTask();
        });
        KeyBindings.bindShortcut(saveTaskItem, MenuAction.MAIN_MENU_TASK_SAVE_TASK, shortcutTable);
        return saveTaskItem;
    }

    /**
     * Null without TASKS, like the other task entries.
     */
    protected ActionMenuItem createSaveTaskAsItem(final Menu menu) {
        if (!PermissionChecker.hasFeature(Feature.TASKS)) {
            return null;
        }
        ActionMenuItem runTaskItem = MenuItems.createLabelItem(menu, "Save task &as");
        runTaskItem.setImage(IconRegistry.getImage(IconKey.SaveAsTask));
        runTaskItem.addListener(SWT.Selection, event -> {
            TabContent tab = connection.getActiveTabContent();
            if (tab instanceof VisualQueryTaskPanel)
                ((VisualQueryTaskPanel)tab).saveTaskAs();
        });
        KeyBindings.bindShortcut(runTaskItem, MenuAction.MAIN_MENU_TASK_SAVE_TASK_AS, shortcutTable);
        return runTaskItem;
    }

    /** Create the Search... file menu item. */
    private ActionMenuItem createSearchItem(final Menu menu) {
        // Null without VALUE_SEARCH; the shortcut is bound before the image is set.
        if (!PermissionChecker.hasFeature(Feature.VALUE_SEARCH)) {
            return null;
        }
        ActionMenuItem wSearch = new ActionMenuItem(menu, SWT.PUSH);
        wSearch.setText("Search in...");
        KeyBindings.bindShortcut(wSearch, MAIN_MENU_FILE_OPEN_VALUESEARCH, shortcutTable);
        wSearch.setImage(IconRegistry.getImage(IconKey.Search));
        wSearch.addSelectionListener(new ConnectionMenuListener(this));
        return wSearch;
    }

    /** Create the Manage SQL Connections... file menu item. */
    private ActionMenuItem createSqlConnectionsItem(final Menu menu) {
        // Null without SQL_IMPORT; the click goes through the app singleton rather than appWindow.
        if (!PermissionChecker.hasFeature(Feature.SQL_IMPORT)) {
            return null;
        }
        ActionMenuItem mgitem = new ActionMenuItem(menu, SWT.PUSH);
        mgitem.setText("Manage S&QL Connections");
        mgitem.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> AppWindow.getInstance().getMongoApp().openSqlConnections()));
        return mgitem;
    }

    /** Create the Quit file menu item. */
    protected void createExitItem(final Menu menu) {
        // On a Mac with allowConnect the quit command is hooked into the application menu; in
        // every other case an Exit item is added to File.
        if (PlatformUtils.isMac() && allowConnect) {
            // On the Mac there's no separate Exit item
            if (menuBuilt) {
                return;
            }
            CocoaUIEnhancer cocoaUIEnhancer = new CocoaUIEnhancer(getProductName());
            ShellActivateAction shellActivateListener = new ShellActivateAction(this);
            OpenPreferencesAction mongoChefActivateListener = new OpenPreferencesAction(this);
            // Each quit check runs only while event.doit is still true: confirm, then the
            // connection check unless the session skips it, then requestClose. Example: user
            // confirms and the check is skipped, so the window is asked to close at once.
            cocoaUIEnhancer.hookApplicationMenu(AppWindow.getShell().getDisplay(), event -> {
                if (event.doit) {
                    // ask the user to confirm
                    event.doit = appWindow.confirmExit();
                }
                if (event.doit && !SessionSettings.getInstance().isConnectionCheckSkipped()) {
                    // check connections states
                    event.doit = TabFolderManager.canCloseAll();
                }
                if (event.doit) {
                    // request close current window
                    appWindow.requestClose();
                }
            }, shellActivateListener, mongoChefActivateListener);
        } else {
            // The separator keeps Exit apart from the server items above it.
            MenuHelper.addTrailingSeparator(menu);
            ActionMenuItem wExit = MenuItems.createLabelItem(menu, "E&xit");

            KeyBindings.bindShortcut(wExit, MenuAction.MAIN_MENU_FILE_EXIT, shortcutTable);
            wExit.addSelectionListener(new CloseShellListener(this));
        }
    }

    /**
     * The Mac application menu gets the product name, with a fixed suffix added unless the ROBO
     * flag is on.
     */
    @NotNull
    private static String getProductName() {
        String name = PermissionChecker.getProductName();
        if (!FeatureFlag.ROBO.isEnabled()) {
            name += " for MongoDB";
        }
        return name;
    }

    /**
     * Null without INTELLISHELL; otherwise an item with image and shortcut plus its open listener.
     */
    protected ActionMenuItem createIntelliShellItem(final Menu menu) {
        if (!PermissionChecker.hasFeature(Feature.INTELLISHELL)) {
            return null;
        }
        ActionMenuItem open = addShortcutItem(menu, "Open Inte&lliShell",
                IconKey.IntelliShell, MAIN_MENU_FILE_OPEN_INTELLISHELL);
        open.addSelectionListener(new OpenIntelliShellListener(this));
        return open;
    }

    /**
     * Null without TASKS; setTasksEnabled acts on the stored result.
     */
    protected ActionMenuItem createTasksItem(final Menu menu) {
        if (!PermissionChecker.hasFeature(Feature.TASKS)) {
            return null;
        }
        final ActionMenuItem wOpen = addShortcutItem(menu, "Open &Tasks",
                IconKey.Tasks, MAIN_MENU_FILE_OPEN_TASKS);
        wOpen.addSelectionListener(new OpenTasksListener(this));
        return wOpen;
    }

    /**
     * Null without SQL_QUERY.
     */
    protected ActionMenuItem createSqlItem(final Menu menu) {
        if (!PermissionChecker.hasFeature(Feature.SQL_QUERY)) {
            return null;
        }
        ActionMenuItem open = addShortcutItem(menu, "Open S&QL", IconKey.SQLQuery, MAIN_MENU_FILE_OPEN_SQL);
        open.addSelectionListener(new ShellMenuListener(this));
        return open;
    }

    /**
     * Create the Compare To... menu item.
     */
    protected ActionMenuItem createCompareItem(final Menu menu) {
        // The action is a method reference on the tool launcher, taken once when the item is
        // built.
        final ActionMenuItem compareItem = MenuItems.createItemIfAllowed(menu,
                "&Compare To...",
                Feature.COMPARE_AND_SYNC,
                appWindow.getToolLauncher()::openCompareAndSync);
        // The image is added only when the item exists, since createItemIfAllowed can return null.
        if (compareItem != null) {
            compareItem.setImage(IconRegistry.getImage(IconKey.DCS));
        }
        return compareItem;
    }

    /** Create the Schema Explorer item.
     *
     * @param menu Collection menu
     * @return new menu item
     */
    protected ActionMenuItem createSchemaItem(final Menu menu) {
        // Same gating and null handling as the compare item, with a different feature and icon.
        final ActionMenuItem schemaItem = MenuItems.createItemIfAllowed(menu,
                "&Analyze Schema...",
                Feature.SCHEMA_EXPLORER,
                appWindow.getToolLauncher()::openSchemaExplorer);

        if (schemaItem != null) {
            schemaItem.setImage(IconRegistry.getImage(IconKey.SchemaExplorer));
        }
        return schemaItem;
    }

    /** Create an item that opens the given task type, if its feature is available.
     *
     * @param menu Collection menu
     * @return new menu item, or null if the feature is not available
     */
    protected ActionMenuItem createFeatureItem(final Menu menu, String title, IconKey icon,
                                               TaskType taskType) {
        // A task type with no app feature is always shown; otherwise the item is built only when
        // licensed. Example: reschema without its feature returns null.
        if (taskType.getAppFeature() != null && !PermissionChecker.hasFeature(taskType.getAppFeature())) {
            return null;
        }

        // Each item's listener keeps its own task type, so one listener class serves the mask and
        // reschema entries.
        final ActionMenuItem featureItem = MenuItems.createLabelItem(menu, title);
        featureItem.setImage(IconRegistry.getImage(icon));
        featureItem.addSelectionListener(new OpenItemListener(this, taskType));

        return featureItem;
    }

    /**
     * Needs VISUAL_QUERY_BUILDER.
     */
    protected ActionMenuItem createVqbItem(final Menu menu) {
        if (!PermissionChecker.hasFeature(Feature.VISUAL_QUERY_BUILDER)) {
            return null;
        }
        final ActionMenuItem wVQB = MenuItems.createLabelItem(menu, "&Show Visual Query Builder");
        KeyBindings.bindShortcut(wVQB, MenuAction.MAIN_MENU_COLLECTION_TOGGLE_VQB, shortcutTable);
        // Starts disabled; updateMenuState enables it from option06.
        wVQB.setEnabled(false);
        wVQB.addSelectionListener(new ToolSelectionListener(this));
        return wVQB;
    }

    protected ActionMenuItem createAiHelperItem(final Menu menu) {
        // There are three ways to return null: the feature is missing or the admin policy disables
        // it, the global flag registers only a shortcut, or the legacy flag is off.
        if (!PermissionChecker.hasFeature(Feature.AI_HELPER) || AdminPolicy.isAiHelperDisabled()) {
            return null;
        }

        // When this flag is on, the other checks are repeated inside enabledWhen, so the shortcut
        // rechecks them each time it is used.
        if (FeatureFlag.AI_HELPER_GLOBAL.isEnabled()) {
            // the global AI helper is reached through a shortcut only, without a menu item
            shortcutTable.shortcut(MenuAction.MAIN_MENU_COLLECTION_TOGGLE_AI_HELPER)
                    .enabledWhen(() -> FeatureFlag.AI_HELPER_GLOBAL.isEnabled() &&
                            PermissionChecker.hasFeature(Feature.AI_HELPER) &&
                            !AdminPolicy.isAiHelperDisabled())
                    .onInvoke(() -> AiHelperGlobalActions.showAiHelperMessage(appWindow, "shortcut"));
            // The shortcut is registered in the shared table and no item is returned, so
            // showAiHelperItem stays null.
            return null;
        }
        // Without the legacy flag there is neither a menu item nor a shortcut.
        if (!FeatureFlag.AI_HELPER_LEGACY.isEnabled()) {
            return null;
        }
        final ActionMenuItem wAIH = MenuItems.createLabelItem(menu, "&Show AI Helper");
        KeyBindings.bindShortcut(wAIH, MenuAction.MAIN_MENU_COLLECTION_TOGGLE_AI_HELPER, shortcutTable);
        // Starts disabled until updateMenuState passes option17.
        wAIH.setEnabled(false);
        wAIH.addSelectionListener(new ShowDialogAction(this));
        return wAIH;
    }

    /**
     * Like Update and Delete, it looks up the documents panel at click time and does nothing when
     * there is none.
     */
    protected ActionMenuItem createInsertDocumentItem(Menu menu) {
        ActionMenuItem docMenuItem = MenuItems.createRunnableItem(menu, "Insert &Document...",
                () -> {
                    DocsPanel docs = appWindow.getDocs(connection);
                    if (docs != null) {
                        docs.insertDocument();
                    }
                }, SWT.PUSH);
        // Starts disabled; it is part of the DocumentItems bundle for the Collection menu's show
        // listener.
        docMenuItem.setEnabled(false);
        return docMenuItem;
    }

    /**
     * Null without MAP_REDUCE.
     */
    protected ActionMenuItem createMapReduceItem(final Menu menu) {
        if (!PermissionChecker.hasFeature(Feature.MAP_REDUCE)) {
            return null;
        }
        final ActionMenuItem wOpen = addShortcutItem(menu, "Open &Map-Reduce",
                IconKey.MapReduceColor, MAIN_MENU_COLLECTION_OPEN_MAP_REDUCE);
        wOpen.addSelectionListener(new OpenSelectionListener(this));
        return wOpen;
    }

    /**
     * Null without AGGREGATION_EDITOR.
     */
    protected ActionMenuItem createAggregationItem(final Menu menu) {
        if (!PermissionChecker.hasFeature(Feature.AGGREGATION_EDITOR)) {
            return null;
        }
        final ActionMenuItem wOpen = addShortcutItem(menu, "Open &Aggregation Editor",
                IconKey.Aggregation, MAIN_MENU_COLLECTION_OPEN_AGGREGATION_EDITOR);
        wOpen.addSelectionListener(new ShellActionSelectionListener(this));
        return wOpen;
    }

    /**
     * Null without COLLECTION_TAB; updateOpenCollectionItem later changes its label and enabled
     * state.
     */
    protected ActionMenuItem createCollectionTabItem(Menu menu) {
        // Open Collection Tab
        if (!PermissionChecker.hasFeature(Feature.COLLECTION_TAB)) {
            return null;
        }
        // Created with the collection label; the shortcut and image are added after the label.
        ActionMenuItem wOpen = MenuItems.createLabelItem(menu, "&Open Collection Tab");
        KeyBindings.bindShortcut(wOpen, MAIN_MENU_COLLECTION_OPEN_COLLECTION_TAB, shortcutTable);
        KeyBindings.bindShortcut(wOpen, MAIN_MENU_COLLECTION_OPEN_COLLECTION_TAB, shortcutTable);
        wOpen.addSelectionListener(new ShellMenuSelectionListener(this));
        wOpen.setImage(IconRegistry.getImage(IconKey.Collection));
        return wOpen;
    }

    /**
     * Each link item's listener keeps its own DocLinks value.
     */
    protected MenuItem addLinkItem(Menu menu, String title, DocLinks link) {
        ActionMenuItem wLink = MenuItems.createLabelItem(menu, title);
        wLink.addSelectionListener(new LinkOpenListener(this, link));
        return wLink;
    }

    /**
     * Always added to Help; only its label and enabled state depend on the admin policy.
     */
    protected ActionMenuItem addUpdateItem(Menu menu) {
        ActionMenuItem wCheck = MenuItems.createLabelItem(menu, "Check for Updates...");
        wCheck.addSelectionListener(new ManualUpdateCheckAction(this, wCheck));
        // Only the admin policy turns the check off; the installed version (install4j.sys.version)
        // decides what the check finds.
        if (Boolean.TRUE.equals(AdminPolicy.isUpdateCheckDisabled())) {
            // The suffix is appended to the existing label, and the item is disabled but still
            // shown.
            wCheck.setText(wCheck.getText() + " (Disabled by Administrator)");
            wCheck.setEnabled(false);
        }
        return wCheck;
    }

    /**
     * Creates the Tutorials menu from the Help menu
     */
    private void createTutorialsMenu(Menu helpMenu) {
        // Builds a fixed cascade of five tutorials, with no feature checks, under the Help menu.
        Menu tutorialsMenu = new Menu(helpMenu);
        ActionMenuItem tutorialsItem = new ActionMenuItem(helpMenu, SWT.CASCADE);
        tutorialsItem.setText("In-app tutorials");
        tutorialsItem.setMenu(tutorialsMenu);

        // SWT.NONE is the default style; the tutorial labels are set after all five items exist.
        ActionMenuItem aggregationMenuItem = new ActionMenuItem(tutorialsMenu, SWT.NONE);
        ActionMenuItem dataMaskingMenuItem = new ActionMenuItem(tutorialsMenu, SWT.NONE);
        ActionMenuItem migrationToSqlMenuItem = new ActionMenuItem(tutorialsMenu, SWT.NONE);
        ActionMenuItem migrationFromSqlMenuItem = new ActionMenuItem(tutorialsMenu, SWT.NONE);
        ActionMenuItem reschemaMenuItem = new ActionMenuItem(tutorialsMenu, SWT.NONE);

        aggregationMenuItem.setText("Aggregation");
        dataMaskingMenuItem.setText("Data Masking");
        migrationToSqlMenuItem.setText("Migration to SQL");
        migrationFromSqlMenuItem.setText("Migration from SQL");
        reschemaMenuItem.setText("Reschema");

        // Each tutorial reads the connection info at click time, so it opens for whichever
        // connection is current then.
        aggregationMenuItem.addListener(SWT.Selection, event -> InAppTutorial.AGGREGATION.createInAppTutorialTab(connection.getConnectionInfo()));
        dataMaskingMenuItem.addListener(SWT.Selection, event -> InAppTutorial.DATA_MASKING.createInAppTutorialTab(connection.getConnectionInfo()));
        migrationToSqlMenuItem.addListener(SWT.Selection, event -> InAppTutorial.MIGRATION_TO_SQL.createInAppTutorialTab(connection.getConnectionInfo()));
        migrationFromSqlMenuItem.addListener(SWT.Selection, event -> InAppTutorial.MIGRATION_FROM_SQL.createInAppTutorialTab(connection.getConnectionInfo()));
        reschemaMenuItem.addListener(SWT.Selection, event -> InAppTutorial.RESCHEMA.createInAppTutorialTab(connection.getConnectionInfo()));
    }

    /**
     * Creates a push item with an image and a keyboard shortcut.
     */
    @NotNull
    private ActionMenuItem addShortcutItem(Menu menu, String name, IconKey image, MenuAction action) {
        // Used by the open-tool items above after their feature check has passed, so the result is
        // never null.
        ActionMenuItem wConn = MenuItems.createLabelItem(menu, name);
        wConn.setImage(IconRegistry.getImage(image));
        KeyBindings.bindShortcut(wConn, action, shortcutTable);
        return wConn;
    }
}
