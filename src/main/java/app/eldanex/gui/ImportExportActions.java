/*
 * Static entry points that turn a chosen task type into an opened tab. The wizard, export and
 * import dialogs feed their results into runOperation or runForOperation. These first check that
 * the shell is alive and that writing is allowed, mapping an AccessRules result to a warning, a
 * read-only reason or a block notice. They then build TaskParams and dispatch to runSimpleTask for
 * imports or runTaskWithSource for migration, reschema, masking and compare/sync. Source pairs of
 * a connection and (database, collection) name pairs come from the tree selection, the params or
 * the passed data. The boolean from each tab opener is passed back as the result.
 */
package app.eldanex.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.math3.util.Pair;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

import eldanex.gui.datamasking.datamaskinggui.datamaskingtab.DataMaskingTab;
import app.masking.MaskingService;
import t3.tasks.NamedTarget;
import t3.model.ExportItem;
import t3.tasks.ui.NewTaskDialog;
import t3.tasks.ui.TaskType;
import t3.tasks.ui.TasksTab;
import app.utils.DifferenceLists;
import app.utils.Feature;
import app.utils.PermissionChecker;
import t3.utils.logging.TelemetryReporter;
import t3.utils.connlist.ColorableItem;
import app.utils.connman.MongoServerConnection;
import app.utils.connman.ConnectionSettings;
import app.utils.connman.ConnectionUtils;
import app.utils.docsview.ToolbarController;
import t3.utils.export.source.DatabaseExportSource;
import t3.utils.export.source.ExportSourceItem;
import t3.utils.export.source.ServerExportSource;
import t3.utils.export.wizard.ImportKindChoice;
import t3.utils.export.wizard.ImportWizard;
import t3.utils.export.wizard.pages.ExportOptionsPage;
import t3.utils.export.wizard.pages.dialog.ExportDialog;
import t3.utils.gui.connection.MessageDialogs;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.tabs.DTabFolder;
import t3.utils.swt.tabs.TabFolderManager;
import t3.utils.swt.tabs.TabContent;

/**
 * A final class with a private constructor, so it is never instantiated and every member is
 * static.
 */
public final class ImportExportActions {

    private ImportExportActions() {
    }

    /**
     * Opens the new-task dialog for the shell's current connection and acts only when the dialog
     * returns 0 and the licence allows the chosen type. Any other return value does nothing.
     */
    public static void showImportExportWizard(Shell shell) {
        DTabFolder ci;
        // The connection folder is read before the dialog opens, so every branch below works on
        // the folder that was current when the wizard was requested.
        ci = TabFolderManager.forShell(shell).getConnectionInfo();
        NewTaskDialog dialog = new NewTaskDialog(shell);
        int response = dialog.open();
        if (response == 0 && dialog.getSelectedType().canBeUsedWithCurrentLicense(false)) {
            TaskType selected = dialog.getSelectedType();
            // EXPORT uses the export dialog flow, INTELLISHELL_SCRIPT opens through openItem, and
            // every other type goes through runOperationOn.
            if (selected.equals(TaskType.EXPORT)) {
                runExportFlow(AppWindow.getInstance(), ci);
            } else if (selected.equals(TaskType.INTELLISHELL_SCRIPT)) {
                AppWindow.getInstance().openItem(ci);
            } else {
                AppWindow.getInstance().runOperationOn(selected, ci);
            }
        }
    }

    /**
     * Returns false if the main shell is already disposed or the write check fails. Otherwise
     * returns the value of the tab opener that ran (true for an IntelliShell script task). Task
     * types outside the cases below return true without opening anything.
     */
    static boolean runOperation(AppWindow appWindow, TaskType taskType, DifferenceLists data,
            t3.utils.swt.tabs.DTabFolder folder) {
        if (AppWindow.getShell().isDisposed()) {
            return false;
        }
        // The active tab of this folder's manager, or null if it is not an ActivatableTool;
        // checkWritable accepts null.
        ActivatableTool activatable = appWindow.getTabOf(folder.getManager(), ActivatableTool.class);
        if (!checkWritable(appWindow, data, taskType, activatable)) {
            return false;
        }
        // Params are built only after both early exits, so a refused task creates nothing.
        TaskParams params = TaskParams.create(appWindow, data, folder);
        // Starts as true, so INTELLISHELL_SCRIPT (whose opener result is ignored) and unlisted
        // types report success.
        boolean updated = true;
        switch (taskType) {
            case CSV_IMPORT:
            case COLLECTION_IMPORT:
            case JSON_IMPORT:
            case SQL_IMPORT:
            case BSON_ARCHIVE_IMPORT:
            case BSON_FOLDER_IMPORT:
                updated = runSimpleTask(taskType, params);
                break;
            case MIGRATION_FROM_SQL:
            case MIGRATION_TO_SQL:
            case RESCHEMA:
            case DATA_MASKING:
            case DCS:
                // Only this branch receives the raw data, because data masking builds its source
                // from it when there is no multi-selection.
                updated = runTaskWithSource(taskType, params, data);
                break;
            case INTELLISHELL_SCRIPT:
                TabOpener.openIntelliShellScript(appWindow, scriptSources(data), folder);
                break;
            default:
        }
        return updated;
    }

    /** The selected database (else server) as the script task's first source; none without a connection. */
    static List<ExportSourceItem> scriptSources(DifferenceLists data) {
        // Example: data with a connection and databaseName "shop" yields one DatabaseExportSource;
        // a null databaseName yields a ServerExportSource; null data or connection yields an empty
        // list.
        List<ExportSourceItem> sources = new ArrayList<>();
        if (data != null && data.connection != null) {
            sources.add(data.databaseName == null ? new ServerExportSource(data.getConnectionId())
                    : new DatabaseExportSource(data.getConnectionId(), data.databaseName));
        }
        return sources;
    }

    /**
     * Only SQL_IMPORT returns its opener's result; every other case returns true whatever the
     * opener did.
     */
    private static boolean runSimpleTask(TaskType taskType, TaskParams params) {
        switch (taskType) {
            case JSON_IMPORT:
                JsonImportTask jsonTask = new JsonImportTask(params.getAppWindow(), params.getConnection(),
                                                             params.database(), params.collection(),
                                                             params.getFolder());
                TabOpener.openJsonImportTab(jsonTask);
                break;
            case CSV_IMPORT:
                TabOpener.openCsvImportTab(params.getImportRequest());
                break;
            case COLLECTION_IMPORT:
                TabOpener.openCollectionImportTab(params.getImportRequest());
                break;
            case SQL_IMPORT:
                SqlImportTask sqlTask = new SqlImportTask(params.getAppWindow(), params.getConnection(),
                                                          params.database(), params.collection(),
                                                          params.getFolder());
                return TabOpener.openSqlImportTab(sqlTask);
            case BSON_ARCHIVE_IMPORT:
                TabOpener.openImportDataTab(params.getImportRequest());
                break;
            case BSON_FOLDER_IMPORT:
                // BSON_FOLDER_IMPORT opens through openExportTabFor, naming the target from
                // params.getTargetName().
                TabOpener.openExportTabFor(params.getAppWindow(), new NamedTarget("", params.getTargetName()),
                                           params.getFolder());
                break;
            default:
        }
        return true;
    }

    /**
     * Import types fall through to the default here and return true; runOperation sends them to
     * runSimpleTask, so they do not arrive by that path.
     */
    private static boolean runTaskWithSource(TaskType taskType, TaskParams params, DifferenceLists data) {
        boolean updated = true;
        switch (taskType) {
            case MIGRATION_FROM_SQL:
                updated = TabOpener.openMigrationFromSqlTab(params.getAppWindow(), params.getConnectionId(),
                                                            params.database(), params.getFolder());
                break;
            case MIGRATION_TO_SQL:
                updated = runMigrationToSql(params);
                break;
            case DCS:
                updated = runDcs(params);
                break;
            case RESCHEMA:
                updated = runReschema(params);
                break;
            case DATA_MASKING:
                updated = runDataMasking(params, data);
                break;
            case COLLECTION_IMPORT:
            case SQL_IMPORT:
            case JSON_IMPORT:
            case CSV_IMPORT:
            case BSON_ARCHIVE_IMPORT:
            case BSON_FOLDER_IMPORT:
            default:
        }
        return updated;
    }

    private static boolean runMigrationToSql(TaskParams params) {
        Pair<MongoServerConnection, List<Pair<String, String>>> pair;
        pair = params.getSourcePair();
        // A null source pair gives an empty table list; otherwise the list of (database,
        // collection) name pairs is passed on as is.
        List<Pair<String, String>> tables = pair == null ? Collections.emptyList() : pair.getSecond();
        return TabOpener.openMigrationToSqlTab(params.getAppWindow(), params.getConnection(), tables,
                                               params.getFolder());
    }

    private static boolean runDcs(TaskParams params) {
        List<ColorableItem> selected = params.getTreeView().getSelectedConnections();
        // The second connection is set only when exactly one connection is selected; zero or two
        // or more pass null.
        ColorableItem other = selected.size() == 1 ? selected.get(0) : null;
        return TabOpener.openCompareSyncTab(params.getAppWindow(), params.getConnection(), other,
                                            params.getFolder());
    }

    private static boolean runReschema(TaskParams params) {
        Pair<MongoServerConnection, List<Pair<String, String>>> pair;
        pair = params.getSourcePair();
        // Example: with sources [("shop","orders"), ("shop","items")] only shop/orders is
        // reschemed; a null or empty source list falls back to the params' database and
        // collection.
        if (pair == null || pair.getSecond().isEmpty()) {
            return TabOpener.openReschemaTab(params.getConnection(), params.database(), params.collection(),
                                             params.getFolder());
        }
        Pair<String, String> source = pair.getSecond().get(0);
        return TabOpener.openReschemaTab(params.getConnection(), source.getFirst(), source.getSecond(),
                                         params.getFolder());
    }

    private static boolean runDataMasking(TaskParams params, DifferenceLists data) {
        Pair<MongoServerConnection, List<Pair<String, String>>> pair;
        // Both resolvers always return a non-null pair, though its connection may be null.
        pair = params.getTreeView().isMultiSelect() ? resolveSource(params) : toSourcePair(data);
        return openDataMaskingTab(params.getAppWindow(), pair.getFirst(), pair.getSecond(), params.getFolder());
    }

    static Pair<MongoServerConnection, List<Pair<String, String>>> resolveSource(TaskParams params) {
        Pair<MongoServerConnection, List<Pair<String, String>>> pair;
        pair = params.getSourcePair();
        // The params' own source pair takes precedence; otherwise the first selected connection is
        // used with an empty table list, and no selection gives a null connection.
        if (pair != null) {
            return pair;
        }
        List<ColorableItem> selected = params.getTreeView().getSelectedConnections();
        ColorableItem first = selected.isEmpty() ? null : selected.get(0);
        return Pair.create(first == null ? null : first.getConnection(), new ArrayList<>());
    }

    static Pair<MongoServerConnection, List<Pair<String, String>>> toSourcePair(DifferenceLists data) {
        List<Pair<String, String>> tables = new ArrayList<>();
        // Null data gives (null, empty list); otherwise there is exactly one entry, even if its
        // names are null.
        if (data == null) {
            return Pair.create(null, tables);
        }
        tables.add(Pair.create(data.databaseName, data.collectionName));
        return Pair.create(data.connection, tables);
    }

    static boolean runForOperation(AppWindow appWindow, TaskType taskType, t3.utils.swt.tabs.DTabFolder folder) {
        if (AppWindow.getShell().isDisposed()) {
            return false;
        }
        ActivatableTool activatable;
        activatable = appWindow.getTabOf(folder.getManager(), ActivatableTool.class);
        OpenConnectionsTreeView treeView = appWindow.getLayoutManager().getTreeView();
        DifferenceLists data;
        // Multi-select or a collapsed tree uses the tree selection. Otherwise an active tab whose
        // class is exactly CollectionTab (subclasses do not match) supplies its own connection,
        // database and collection.
        if (treeView.isMultiSelect() || appWindow.isTreeCollapsed()) {
            data = treeView.getSelectedValue();
        } else if (activatable != null && activatable.getClass().equals(CollectionTab.class)) {
            data = new DifferenceLists(activatable.getConnection(), activatable.getDatabase(),
                                       activatable.getCollection());
        } else {
            data = treeView.getSelectedValue();
        }
        return runOperation(appWindow, taskType, data, folder);
    }

    static boolean checkWritable(AppWindow appWindow, DifferenceLists data, TaskType taskType,
            ActivatableTool activatable) {
        // Task types that ignore read-only pass at once, with no tab inspection or dialog.
        if (taskType.ignoreReadOnly()) {
            return true;
        }
        boolean isCollectionTab;
        isCollectionTab = activatable != null && activatable.getClass().equals(CollectionTab.class);
        // True only for a writable CollectionTab whose connection, database and collection match
        // the data.
        boolean targetMatch = isCollectionTab && !activatable.isReadOnly()
                              && AccessRules.isSameTarget(data, activatable.getConnection(), activatable.getDatabase(),
                                                          activatable.getCollection());
        boolean masked = isCollectionTab && MaskingService.getDefault().isEnabled(activatable.getConnection());
        boolean primaryAndNotMasked = isCollectionTab && AccessRules.isOnlyFirst(activatable.isPrimary(), masked);
        AccessState state = new AccessState(isCollectionTab, primaryAndNotMasked, isCollectionTab && activatable.isReadOnly(), targetMatch);
        // The connection lock check is passed as a supplier, so checkAccess decides whether to
        // evaluate it.
        AccessResult result = AccessRules.checkAccess(state, taskType.ignoreIdFieldProjectedOut(),
                                                      () -> isReadOnlyConnection(data));
        return applyAccessResult(result, taskType, activatable);
    }

    static void runExportFlow(AppWindow appWindow, t3.utils.swt.tabs.DTabFolder folder) {
        TabFolderManager manager = folder.getManager();
        TabContent content = manager.getCurrentContent();
        ConnectionSettings settings = connectionOf(content);
        OpenConnectionsTreeView treeView = appWindow.getLayoutManager().getTreeView();
        // A restricted connection stops the export with a notice unless every selected connection
        // is local; null settings from connectionOf reach isRestricted as they are.
        if (ConnectionUtils.isRestricted(settings)
            && !ConnectionSelectionChecks.allLocalConnections(treeView.getSelectedConnections())) {
            ConnectionUtils.showRestrictedNotice(AppWindow.getShell());
            return;
        }
        // With multi-select or a collapsed tree, no dialog opens; the tree is only refreshed.
        if (treeView.isMultiSelect() || appWindow.isTreeCollapsed()) {
            treeView.refresh();
            return;
        }
        // A toolbar-controlled tab is reset instead of opening the export dialog.
        if (content instanceof ToolbarController) {
            ((ToolbarController) content).reset();
            return;
        }
        ExportOptionsPage optionsPage = new ExportOptionsPage();
        ExportDialog dialog;
        dialog = new ExportDialog(folder.getShell(), optionsPage, Set.of(TaskType.EXPORT));
        // 0 opens a wizard export tab and 1 does nothing. Any other value treats the dialog result
        // as a ExportItem.
        int result = dialog.open();
        if (result == 0) {
            ImportWizardTask task = new ImportWizardTask(appWindow, optionsPage.getConnection(), optionsPage.getDatabase(),
                                                         "T3WizardDialog", folder);
            TabOpener.openExportTab(task);
        } else if (result != 1) {
            OpenTabManager.getInstance().openExport(manager, (ExportItem) dialog.getResult());
        }
    }

    static void runImportFlow(AppWindow appWindow, t3.utils.swt.tabs.DTabFolder folder) {
        OpenConnectionsTreeView treeView = appWindow.getLayoutManager().getTreeView();
        ImportWizard wizard = new ImportWizard();
        ExportDialog dialog;
        dialog = new ExportDialog(folder.getShell(), wizard, Set.of(
            TaskType.JSON_IMPORT, TaskType.CSV_IMPORT, TaskType.SQL_IMPORT, TaskType.BSON_ARCHIVE_IMPORT,
            TaskType.BSON_FOLDER_IMPORT, TaskType.COLLECTION_IMPORT));
        // Captured before the dialog opens, so afterwards the code can tell whether
        // multi-selection ended while the dialog was shown.
        boolean multiSelected = treeView.isMultiSelect();
        int result = dialog.open();
        if (result == 0) {
            ImportKindChoice importSelection = wizard.getSelectedImportKind();
            // If multi-selection was lost, the tree's current value is used directly; otherwise
            // runForOperation chooses the data again.
            if (!treeView.isMultiSelect() && multiSelected) {
                runOperation(appWindow, importSelection.getTaskType(), treeView.getSelectedValue(), folder);
            } else {
                runForOperation(appWindow, importSelection.getTaskType(), folder);
            }
        } else if (result != 1) {
            // Results other than 0 and 1 run the dialog's result against the folder's manager.
            dialog.getResult().run(folder.getManager());
        }
    }

    static boolean openDataMaskingTab(AppWindow appWindow, MongoServerConnection connection, List<Pair<String, String>> list,
            t3.utils.swt.tabs.DTabFolder folder) {
        // A denied permission returns false before any telemetry is logged or tab is created.
        if (!PermissionChecker.checkAllowed(AppWindow.getShell(), Feature.DATA_MASKING)) {
            return false;
        }
        TelemetryReporter.INSTANCE.logDataMaskingOpened();
        t3.utils.swt.tabs.TabFolderManager manager;
        manager = folder.getManager();
        t3.utils.swt.tabs.TabItem tabItem;
        // The tab is created, titled and given its content before showTab, so it is never shown
        // empty.
        tabItem = manager.createTab(folder);
        tabItem.setShowClose(true);
        tabItem.setText("Data Masking");
        DataMaskingTab tabContext = DataMaskingTab.create(folder, tabItem, connection, list);
        tabItem.setControl(tabContext);
        manager.showTab(tabItem);
        WindowOpener.show(appWindow, AppWindow.getShell());
        return true;
    }

    static TasksTab openTasksTab(AppWindow appWindow, t3.utils.swt.tabs.DTabFolder folder) {
        // Returns null when the feature is not permitted or the manager is null or disposed.
        if (!PermissionChecker.checkAllowed(AppWindow.getShell(), Feature.TASKS)) {
            return null;
        }
        t3.utils.swt.tabs.TabFolderManager manager;
        manager = folder.getManager();
        if (AppWindow.isNullOrDisposed(manager)) {
            return null;
        }
        // An existing Tasks tab is reused: it is selected, its shell is activated and it is
        // returned, so no second tab is opened.
        Pair<t3.utils.swt.tabs.TabItem, TasksTab> pair = AppWindow.findExtension(TasksTab.class);
        if (pair != null) {
            t3.utils.swt.tabs.TabItem tabItem = pair.getFirst();
            tabItem.getFolder().setSelection(tabItem);
            SwtUtils.activateShell(pair.getSecond().getShell());
            return pair.getSecond();
        }
        t3.utils.swt.tabs.TabItem tabItem;
        tabItem = manager.createTab(folder, false);
        tabItem.setShowClose(true);
        tabItem.setText("Tasks");
        TasksTab tasksTab = TasksTab.create(folder);
        tabItem.setControl(tasksTab);
        manager.showTab(tabItem);
        return tasksTab;
    }

    private static ConnectionSettings connectionOf(Control control) {
        // Returns settings only for a ConnectionInfo tab with a connection; anything else gives
        // null.
        if (control instanceof t3.utils.swt.tabs.ConnectionInfo) {
            t3.utils.swt.tabs.ConnectionInfo infoTab = (t3.utils.swt.tabs.ConnectionInfo) control;
            if (infoTab.getConnection() != null) {
                return infoTab.getConnection().getSettings();
            }
        }
        return null;
    }

    private static boolean applyAccessResult(AccessResult result, TaskType taskType, ActivatableTool activatable) {
        switch (result) {
            case ALLOWED:
                return true;
            case BLOCKED_ID_EXCLUDED:
                // The id-excluded case locks the tab read-only and warns; the read-only case
                // records the task description as the reason, and the read-lock case shows a block
                // notice.
                activatable.lockReadOnly();
                MessageDialogs.showWarning(AppWindow.getShell(), "Read-Only Lock",
                                    String.format("This collection is set to read-only by default as document id is projected out, %s is not allowed.", taskType.getDescription()));
                return false;
            case BLOCKED_READ_ONLY:
                activatable.setReadOnlyReason(taskType.getDescription());
                return false;
            case BLOCKED_READ_LOCK:
                ConnectionUtils.showBlocked(AppWindow.getShell(), taskType.getDescription());
                return false;
            default:
        }
        // Reached only for a result constant that none of the cases match.
        throw new IncompatibleClassChangeError();
    }

    static boolean isReadOnlyConnection(DifferenceLists data) {
        // Null data, a null connection or missing settings all count as not read-only, so only a
        // locked connection returns true.
        if (data == null || data.connection == null) {
            return false;
        }
        ConnectionSettings settings = data.connection.getSettings();
        return settings != null && settings.isLocked();
    }
}
