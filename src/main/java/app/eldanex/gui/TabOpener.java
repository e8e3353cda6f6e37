/*
 * The usual sequence is: gate on PermissionChecker for a Feature, log a TelemetryReporter.INSTANCE
 * event, get a TabItem from the folder's TabFolderManager, build the panel from the DTabFolder and
 * tab item, set it as the tab's control, then register the tab with manager.add or showTab,
 * sometimes followed by WindowOpener.show. The aggregation, Map-Reduce and SQL entries read their
 * target from the current tab's ConnectionInfo and hand off to the tree view's filter handler when
 * the tree has focus, is collapsed or the info is incomplete. Users and roles share openTab,
 * driven by an ObjectKind that supplies feature, telemetry, titles and messages. Refused openers
 * return false or null, and the reopen methods rebuild a tab from an existing one's connection,
 * database and collection.
 */
package app.eldanex.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;

import com.google.common.base.Strings;

import org.apache.commons.collections.CollectionUtils;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.widgets.Control;

import t3.compare.ui.ComparePanel;
import t3.eldanex.gui.fromsql.MigrationFromSqlPanel;
import t3.eldanex.gui.intellishell.script.ConnectionSelectionDialog;
import t3.eldanex.gui.intellishell.script.UnitsView;
import t3.eldanex.gui.model2.CollectionSource;
import t3.eldanex.gui.model2.QueryOptions;
import t3.eldanex.gui.model2.ToolbarPanel;
import t3.eldanex.gui.model2.dialogs.ReschemaUnitDialog;
import t3.eldanex.gui.query.AggregationEditor;
import t3.eldanex.gui.tabs.IndexPropertiesTab;
import t3.eldanex.gui.tosql.MigrationToSqlPanel;
import t3.eldanex.gui.sql.SqlTab;
import t3.model.DataTarget;
import t3.mongotools.MongoToolsInfo;
import t3.schema.Namespace;
import t3.schema.explorer.SchemaExplorer;
import app.utils.Feature;
import app.utils.PermissionChecker;
import t3.utils.connlist.ColorableItem;
import app.utils.connman.MongoServerConnection;
import app.utils.connman.ConnectionSettings;
import t3.utils.export.ExportFormat;
import t3.utils.export.wizard.ExportPanel;
import t3.utils.export.source.SerializableExportSource;
import t3.utils.export.source.DatabaseExportSource;
import t3.utils.export.source.ExportSourceItem;
import t3.utils.export.source.ServerExportSource;
import t3.utils.export.wizard.CollectionImportPanel;
import t3.utils.export.wizard.CsvImportPanel;
import t3.utils.export.wizard.ExportWizard;
import t3.utils.export.wizard.ImportDataPanel;
import t3.utils.export.wizard.JsonImportPanel;
import t3.utils.export.wizard.sql.SqlImportPanel;
import t3.utils.gui.wizard.AppWizardDialog;
import t3.utils.logging.TelemetryReporter;
import t3.utils.settings.AiSettingsChecker;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.tabs.DTabFolder;
import t3.utils.swt.tabs.TabFolderManager;
import t3.utils.swt.tabs.TabContent;
import t3.utils.swt.tabs.TabItem;
import t3.utils.tools.ToolFinder;
import java.util.Optional;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.TreeItem;
import t3.eldanex.gui.roles.RolesTab;
import t3.eldanex.gui.roles.UsersTab;
import app.utils.AskQuestionFactory;
import t3.utils.connman.version.ServerVersion;
import t3.utils.gui.connection.MessageDialogs;
import t3.utils.swt.tabs.ConnectionInfo;
import org.eclipse.swt.widgets.Composite;
import t3.eldanex.gui.mapreduce.MapReduceTab;
import t3.utils.settings.ViewType;
import t3.utils.connlist.ConnectionGroup;

/**
 * Static entry points that open the application's tool tabs; each one builds a tab item, attaches
 * its panel and registers the tab with its tab folder manager.
 */
public final class TabOpener {
    
    private TabOpener() {
    }
    
    /**
     * Nothing opens without the IntelliShell script permission. An empty input also filters to an
     * empty list, so the connection dialog appears exactly when no database or server source
     * survives filtering; for example, a list holding only collection sources prompts for one
     * connection, and canceling opens no tab.
     */
    static void openIntelliShellScript(AppWindow window, List<ExportSourceItem> list, DTabFolder context) {
        if ( !PermissionChecker.isAllowed( 
            AppWindow.getShell(), 
            Feature.INTELLISHELL_SCRIPT_TASK )) {
            return;
        }
        List<ExportSourceItem> list2 = filterScriptItems(list);
        boolean addChosen = CollectionUtils.isEmpty(list) || CollectionUtils.isEmpty(list2);
        if ( addChosen ) {
            ExportSourceItem scriptItem = chooseScriptItem(context);
            if (scriptItem == null) {
                // User canceled.
                //
                return;
            }
            // The filtered list is a fresh ArrayList, so the chosen source is appended without
            // touching the caller's list.
            list2.add(scriptItem);
        }
        showScriptTab(list2, context);
    }
    
    // Keeps only the database and server sources.
    static List<ExportSourceItem> filterScriptItems(List<ExportSourceItem> listItems) {
        // Returns a new mutable list in input order; a null or empty input yields an empty list,
        // never null.
        List<ExportSourceItem> list = new ArrayList<ExportSourceItem>();
        if ( CollectionUtils.isNotEmpty(listItems)) {
            for ( ExportSourceItem s: listItems ) {
                if ( s instanceof DatabaseExportSource || s instanceof ServerExportSource ) {
                    list.add(s);
                }
            }
        }
        return list;
    }
    
    /**
     * @param info
     * @return The selected connection as a list item, or null if 
     * user canceled.
     */
    private static ExportSourceItem chooseScriptItem(DTabFolder info) {
        // The dialog is parented on the folder's shell, and any result other than OK counts as
        // canceled.
        ConnectionSelectionDialog chooser = new ConnectionSelectionDialog( info.getShell(), null );
        if ( chooser.open() != IDialogConstants.OK_ID ) {
            // User chose not to proceed.
            //
            return null;
        }
        return chooser.getSelectedSource();
    }

    static ExportWizard openExportTabFor( AppWindow controller, DataTarget target, DTabFolder info ) {
        // The tab is registered with the manager before the wizard exists; the wizard gets the
        // target's parent name and path besides the target, then becomes the control.
        TabFolderManager manager = info.getManager();
            TabItem wizardTab = manager.newTabAt( info, -1, false );
            wizardTab.setShowClose(true);
            manager.add(wizardTab);

            ExportWizard panel = ExportWizard.create(
                    info, 
                    wizardTab, 
                    target.getParent().getName(), 
                    target,
                    target.getPath() );
            wizardTab.setControl(panel);
            WindowOpener.show(controller, AppWindow.getShell());
            return panel;
    }
    
    public static void openExportTab( ImportWizardTask tab ) {
        // Returns before any logging when the application shell is disposed.
        if ( AppWindow.getShell().isDisposed() ) {
            return;
        }
        // Only mongodump exports need the external tools; if any source's tools are not found, the
        // tab is not opened and nothing is logged.
        if ( ExportFormat.MONGODUMP.equals( tab.getFormat() ) ) {
            if ( anyMissingConnection( tab.getSources() ) ) {
                return;
            }
        }
        String eventLabel = tab.getEventLabel();
        TelemetryReporter.INSTANCE.logOpenExportTab( 
                tab.getSources(), 
                tab.getFormat(), 
                eventLabel );
        // The manager check comes after telemetry, so the event is recorded even when a null or
        // disposed manager stops the tab from opening.
        DTabFolder info = tab.getInfo();
        TabFolderManager manager = info.getManager();
        if ( AppWindow.isNullOrDisposed(manager) ) {
            return;
        }
        // This tab comes from addNewTab and is titled Export; the panel is set up with the sources
        // and format before the tab is added.
        TabItem tabItem = manager.addNewTab(info);
        tabItem.setShowClose(true);
        ExportPanel panel = ExportPanel.create(info, tabItem);
        panel.setup(tab.getSources(), tab.getFormat());
        tabItem.setText("Export");
        tabItem.setControl(panel);
        manager.add(tabItem);
        WindowOpener.show(tab.getAppWindow(), AppWindow.getShell());
    }

    // True when the tools for any of the connections cannot be found.
    static boolean anyMissingConnection(List<ExportSourceItem> sources) {
        // Each source must be a SerializableExportSource or the cast throws. A new ToolFinder with
        // the current settings searches per connection, one source at a time, and the loop stops
        // at the first null result; an empty list gives false.
        boolean missing = false;
        for ( ExportSourceItem item: sources ) {
            SerializableExportSource source = (SerializableExportSource) item;
            MongoToolsInfo info = new ToolFinder(AiSettingsChecker.currentSettings()).find(AppWindow.getShell(), source.getConnection()).join();
            if ( info == null ) {
                missing = true;
                break;
            }
        }
        return missing;
    }

    static void openJsonImportTab(JsonImportTask task) {
        TabFolderManager manager = 
        task.getInfo().getManager();
        // The JSON panel is built for the task's connection, database and collection, and the tab
        // is added only after it holds its control.
        final TabItem mongoImportTab = manager.newTab( task.getInfo(), false );
        mongoImportTab.setShowClose(true);

        JsonImportPanel panel = JsonImportPanel.create(
        task.getInfo(), mongoImportTab, 
                task.getConnectionId(),
                task.database(), 
                task.collection());
        mongoImportTab.setText("JSON Import");
        mongoImportTab.setControl(panel);
        manager.add(mongoImportTab);
        WindowOpener.show( task.getAppWindow(), AppWindow.getShell());
    }
    
    /**
     * Shared body of the CSV and collection import openers. Here the tab is titled and added to
     * the manager before the tool builds its panel; the tool receives the folder and tab item and
     * must return a Control, as its raw result is cast to one.
     */
    private static Control openImportTab(
        ImportRequest request,
        String id,
        BiFunction tool
    ) {
        TabFolderManager manager = request.getInfo().getManager();
        final TabItem mongoImportTab = manager.newTab( request.getInfo(), false );
        mongoImportTab.setShowClose(true);
        mongoImportTab.setText(id);
        manager.add(mongoImportTab);
        Control panel = ( Control ) tool.apply( request.getInfo(), mongoImportTab );
        mongoImportTab.setControl(panel);
        WindowOpener.show( request.getAppWindow(), AppWindow.getShell());
        return panel;
    }
    
    static void openCsvImportTab(ImportRequest context) {
        // Builds a CsvImportPanel for the request's connection, database and collection inside the
        // shared import-tab flow, titled CSV Import.
        openImportTab( context, "CSV Import", (BiFunction<DTabFolder, TabItem, CsvImportPanel>) ( info, tab ) -> {
            return CsvImportPanel.create(
                    info, 
                    tab, 
                    null, 
                    context.getConnectionId(), 
                    context.database(), 
                    context.collection());
            });
    }
    
    static void openCollectionImportTab(ImportRequest context) {
        openImportTab( context, "Collection Import", (BiFunction<DTabFolder, TabItem, CollectionImportPanel>) ( info, tab ) -> {
            return CollectionImportPanel.create(
                    info, 
                    tab, 
                    context.getConnectionId(), 
                    context.database(), 
                    context.collection());
            });
    }
    
    
    
    static ImportDataPanel openImportDataTab(ImportRequest context) {
        // The tab is created with newTabAt and added before the panel exists; no title is set
        // here, and the created panel is returned to the caller.
        TabFolderManager manager = context.getInfo().getManager();
        TabItem importTab = manager.newTabAt( context.getInfo(), -1, false );
        importTab.setShowClose( true );
        manager.add( importTab );
        ImportDataPanel panel = ImportDataPanel.create( 
                context.getInfo(), 
                importTab, 
                context.getConnectionId(), 
                context.database(), 
                context.collection() );
        importTab.setControl(panel);        
        WindowOpener.show( context.getAppWindow(), AppWindow.getShell());
        return panel;
    }

    /**
     * @return Successfully opened?
     * false means e.g. the permission was denied.
     */
    static boolean openSqlImportTab(SqlImportTask t) {
        // Returns false without logging when permission is denied; the telemetry event is recorded
        // only once access is granted.
        if ( !PermissionChecker.isAllowed( 
            AppWindow.getShell(), 
            Feature.SQL_IMPORT )) {
            return false;
        }
        TelemetryReporter.INSTANCE.logOpenedSqlImportTab();
        TabFolderManager manager = t.getInfo().getManager();
        TabItem tab = manager.newTab( t.getInfo(), false);
        tab.setShowClose( true );
        // The panel receives the SQL source and the target database and table; the tab is added to
        // the manager only after its control is set.
        SqlImportPanel panel = SqlImportPanel.create(
                t.getInfo(), 
                tab, 
                t.getSqlSource(),  
                t.getTargetDatabase(), 
                t.getTargetTable() 
                );
        tab.setControl( panel );
        manager.add(tab);
        WindowOpener.show( t.getAppWindow(), AppWindow.getShell());
        return true;
    }
    
    /**
     * @return Successfully opened?
     */
    static boolean openReschemaTab(
            MongoServerConnection connection,
            String parentName,
            String collNamespace, 
            DTabFolder info) {
        // Returns true whenever permission is granted, even when no unit is added: the Reschema
        // tab with its ToolbarPanel opens first, and the unit dialog follows only for a valid
        // namespace.
        if ( !PermissionChecker.isAllowed( 
        AppWindow.getShell(), 
            Feature.RESCHEMA )) {
            return false;
        }

        TabFolderManager m = info.getManager();
        TabItem tab = m.newTab( info, false );
        tab.setShowClose(true);
        tab.setText("Reschema");
        ToolbarPanel panel = ToolbarPanel.create( info, tab );
        tab.setControl(panel);
        m.add(tab);
        // For example, a null connection or the namespace 'system.profile' skips the dialog and
        // leaves the panel without a unit; with a valid namespace, OK adds the unit for a
        // CollectionSource built from the connection's settings id, parent name and namespace,
        // while cancel adds nothing.
        if ( isValidReschemaUnit(connection, parentName, collNamespace)) {
            ReschemaUnitDialog unitDialog = new ReschemaUnitDialog( 
                "Add new reschema unit", false, true, true, new QueryOptions());
            AppWizardDialog window = new AppWizardDialog(AppWindow.getShell(), unitDialog);
            if ( window.open() == IDialogConstants.OK_ID ) {
                panel.addUnit(unitDialog.getUnit(), new CollectionSource(
                        connection.getSettings().getId(), parentName, collNamespace));
            }
        }
        return true;
    }

    static boolean isValidReschemaUnit(
        MongoServerConnection connection, 
        String parentName, 
        String collNamespace) {
        // Rejects, in order, a null connection or empty parent name, an empty namespace, and
        // namespaces with the system. prefix: 'system.users' fails while 'orders' passes.
        // startsWith is case-sensitive, so 'System.users' passes.
        if ( connection == null || Strings.isNullOrEmpty(parentName)) {
            return false;
        } else if ( Strings.isNullOrEmpty(collNamespace) ) {
            return false;
        } else if ( collNamespace.startsWith("system.") ) {
            return false;
        }
        return true;
    }
    
    private static void showScriptTab(List<ExportSourceItem>  selectedList, DTabFolder context) {
        // Telemetry is logged before the manager check, so the event counts even when a null or
        // disposed manager leaves no tab opened.
        TelemetryReporter.INSTANCE.logIntelliShellScriptTabOpened();
        
        TabFolderManager manager = context.getManager();
        if ( AppWindow.isNullOrDisposed(manager) ) {
            return;
        }
        TabItem tab = manager.newTab( context, false );
        tab.setShowClose( true );
        tab.setText( "IntelliShell Script" );
        UnitsView unitsView = UnitsView.create(context, tab);
        // Sources are added to the units view in list order before it becomes the tab's control;
        // an empty list opens a view with no sources.
        if ( CollectionUtils.isNotEmpty(selectedList) ) {
            for ( ExportSourceItem s: selectedList ) {
                unitsView.addSource(s);
            }
        }
        tab.setControl(unitsView);
        manager.add(tab);
    }

    static boolean openMigrationFromSqlTab( AppWindow window, UUID connectorId, String rdbmsType, DTabFolder context ) {
        // The consumer sets the panel as the tab's control itself, and openMigrationTab adds the
        // tab only afterwards; the telemetry method reference runs only if that method's
        // permission check passes.
        BiConsumer<DTabFolder, TabItem> consumer = (info, tab) -> {
            tab.setControl(
                    MigrationFromSqlPanel.create(info, tab, connectorId, rdbmsType));
        };
        MigrationTabRequest request = new MigrationTabRequest(
                window, 
                context, 
                "Migration From SQL", 
                TelemetryReporter.INSTANCE::logOpenedMigrationFromSqlTab 
                );
        return openMigrationTab( request, consumer );
    }
    
    /**
     * @return Successfully opened?
     */
    static boolean openMigrationToSqlTab( 
        AppWindow window, 
        MongoServerConnection connection, List mongoDbSources, 
        DTabFolder context) {
        
        // Same permission as the migration-from-SQL path but built inline: logging follows the
        // check, and the panel is created for the connection and its MongoDB sources before the
        // tab is added.
        if ( !PermissionChecker.isAllowed( 
            AppWindow.getShell(), 
            Feature.SQL_MIGRATION )) {
            return false;
        }
        TelemetryReporter.INSTANCE.logOpenedMigrationToSqlTab();

        TabItem tabItem = createTab(context, "Migration To SQL" );
        MigrationToSqlPanel panel = MigrationToSqlPanel.create(
                context, 
                tabItem, 
                connection, mongoDbSources );
        tabItem.setControl(panel);
        context.getManager().add(tabItem);
        SwtUtils.runOnDispose( panel, panel::startMigration );
        WindowOpener.show( window, AppWindow.getShell());
        return true;
    }

    private static boolean openMigrationTab( MigrationTabRequest request, BiConsumer tool ) {
        // Order matters: permission first, then the request's onOpen hook, then a titled tab that
        // the tool must fill with a control before the manager adds it.
        if ( !PermissionChecker.isAllowed( 
            AppWindow.getShell(),
            Feature.SQL_MIGRATION )) {
            return false;
        }
        request.getOnOpen().run();
        TabItem tabItem = createTab( request.getInfo(), request.title() );
        tool.accept( request.getInfo(), tabItem );
        request.getInfo().getManager().add(tabItem);
        WindowOpener.show( request.getAppWindow(), AppWindow.getShell());
        return true;
    }

    private static TabItem createTab( DTabFolder context, String title ) {
        // Creates a closable, titled tab but does not add it; callers set the control and call
        // manager.add themselves.
        TabItem tabItem = context.getManager().newTab( context, false );
        tabItem.setShowClose(true);
        tabItem.setText(title);
        return tabItem;
    }

    /**
     * Uses a fresh DTabFolder from the request's manager rather than an existing tab context.
     */
    static ViewTab openDocumentTab(ViewReportRequest request) {
        // The tab joins the manager only after ViewTab.open has built its content from the
        // connection, database and view info.
        DTabFolder info = request.getManager().newInfo();
        TabItem tabItem = request.getManager().addNewTab(info);
        tabItem.setShowClose(true);
        ViewTab viewTab = ViewTab.open( 
                info, 
                request.getAppWindow(),
                request.getConnection(), 
                tabItem,
                request.database(), 
                request.getViewInfo());
        request.getManager().add(tabItem);
        return viewTab;
    }

    static TabItem addTab( AppWindow appWindow, String t, TabContent c ) {
        // Always opens in a new folder info from the window's tab folder; the content becomes the
        // control before the tab is added.
        DTabFolder context = appWindow.getTabFolder().newInfo();
        TabItem tabItem = appWindow.getTabFolder().addNewTab(context);
        tabItem.setShowClose(true);
        tabItem.setText(t);
        tabItem.setControl(c);
        appWindow.getTabFolder().add( tabItem );
        return tabItem;
    }

    static IndexPropertiesTab openDetailTab(IndexDetailRequest request) {
        // Also uses a new folder info. The IndexPropertiesTab is created with the tab item before
        // the tab gets its close button and title, and the tab is added last.
        TabFolderManager manager = request.getAppWindow().getTabFolder();
        DTabFolder context = manager.newInfo();
        TabItem tab = manager.newTab( context, false );
        IndexPropertiesTab indexTab = IndexPropertiesTab.create(
                context, 
                request.getAppWindow(),
                request.getConnectionId(),
                request.getDatabaseName(), 
                request.getCollectionName(), 
                request.getIndexName(), 
                tab );
        tab.setShowClose(true);
        tab.setText( request.title() );
        manager.add(tab);
        return indexTab;
    }

    static SqlTab openViewTab(ViewRequest request) {
        // Uses the request's own folder; the tab from addNewTab gets no title or close button
        // here, and is added after the SqlTab is created with it.
        DTabFolder context = request.getInfo();
        TabFolderManager manager = context.getManager();
        TabItem t = manager.addNewTab(context);
        SqlTab panel = SqlTab.create(
                context, 
                0,
                request.getConnectionId(), 
                request.database(), 
                request.collection(), 
                request.getAppWindow(),
                t );
        manager.add(t);
        return panel;
    }

    static AggregationEditor openAggregationTab(AggregationEditorRequest t) {
        // Permission is checked against the tab folder's shell rather than AppWindow.getShell(),
        // and denial returns null; after the tab is added, the editor takes focus.
        if ( !PermissionChecker.isAllowed( 
                t.getAppWindow().getTabFolder().getShell(), 
                Feature.AGGREGATION_EDITOR )) {
                return null;
            }
        DTabFolder context = t.getInfo();
        TabItem editorTab = context.getManager().addNewTab(context);
        AggregationEditor panel = AggregationEditor.create(
            context, 
            0,
            false,
            t.getConnectionId(),  
            t.database(), 
            t.collection(),
            true, editorTab, t.getExtra()); 
        context.getManager().add(editorTab);
        panel.setFocus();
        return panel;
    }

    static boolean openCompareSyncTab(
        AppWindow appWindow, 
        MongoServerConnection connection, 
        ColorableItem selectedItem, 
        DTabFolder context 
    ) {
        // Denial returns false before any logging; a null connection is allowed and passes null
        // settings to the compare panel.
        if ( !PermissionChecker.isAllowed( 
            AppWindow.getShell(), 
            Feature.COMPARE_AND_SYNC )) {
            return false;
        }
        TelemetryReporter.INSTANCE.logOpenedDataCompareAndSync();
        TabFolderManager manager = context.getManager();
        TabItem tab = manager.newTab( context, false );
        tab.setShowClose(true);
        tab.setText("Compare/Sync");
        ConnectionSettings t = null;
        if ( connection != null ) {
            t = connection.getSettings();
        }
        ComparePanel c = ComparePanel.create(
                context, 
                tab, 
                null, 
                t, 
                appWindow.getHistory(), 
                selectedItem );
        tab.setControl(c);
        manager.add(tab);
        return true;
    }

    static SchemaExplorer openSchemaExplorerTab(
        AppWindow appWindow, 
        StyledString styledString, 
        Namespace namespace
    ) {
        // No permission check here. The explorer is built in a fresh folder info with the event
        // hub's session before its tab exists, and the styled string becomes the tab title.
        TelemetryReporter.INSTANCE.logOpenedSchemaExplorer();
        DTabFolder context = appWindow.getTabFolder().newInfo();
        SchemaExplorer explorer = SchemaExplorer.create(
            context, 
            appWindow.getEventHub().getSession(), 
            namespace);
        TabItem tabItem = appWindow.getTabFolder().addNewTab(context);
        tabItem.setShowClose( true );
        tabItem.setStyledText(styledString);
        tabItem.setControl(explorer);
        appWindow.getTabFolder().add(tabItem);
        return explorer;
    }

    /**
     * Lowest server version checkConnectionSupported accepts for users and roles; the refusal text
     * names 3.0 to match.
     */
    private static final ServerVersion MIN_SUPPORTED_VERSION = ServerVersion.of(3, 0, 0);
    /**
     * Shown by resolveSelection when the sidebar has nothing selected.
     */
    private static final String NO_DATABASE_SELECTED_MESSAGE =
            "Please select a database in the connection tree in the left-hand pane.";

    static UsersTab usersTab(AppWindow appWindow) {
        // Returns null when no target is found or when createUsersTab refuses; finding the target
        // may show a sidebar warning.
        return (UsersTab) findTarget(appWindow, ObjectKind.USERS)
                .map(t -> createUsersTab(appWindow, (SidebarTarget) t))
                .orElse(null);
    }

    static RolesTab rolesTab(AppWindow appWindow) {
        return (RolesTab) findTarget(appWindow, ObjectKind.ROLES)
                .map(t -> createRolesTab(appWindow, (SidebarTarget) t))
                .orElse(null);
    }

    static UsersTab createUsersTab(AppWindow appWindow, SidebarTarget target) {
        // The factory ignores the tab item; UsersTab.create gets the folder, window, connection,
        // database and the target's initial name.
        return (UsersTab) openTab(appWindow, ObjectKind.USERS, target,
                (BiFunction<DTabFolder, TabItem, UsersTab>) (info, tabItem) ->
                UsersTab.create(info, appWindow, target.getConnection(), target.database(), target.initialName()));
    }

    static RolesTab createRolesTab(AppWindow appWindow, SidebarTarget target) {
        // Same as createUsersTab, except that the roles tab also receives the app's user service.
        return (RolesTab) openTab(appWindow, ObjectKind.ROLES, target,
                (BiFunction<DTabFolder, TabItem, RolesTab>) (info, tabItem) ->
                RolesTab.create(info, appWindow, target.getConnection(),
                        appWindow.getMongoApp().getUserService(), target.database(), target.initialName()));
    }

    /**
     * Checks run in this order: feature permission, telemetry, a non-null connection, then version
     * support, so telemetry is recorded even when the last two refuse. The tab opens in the active
     * folder, titled with the kind's prefix followed by the database name; the created control
     * must implement AskQuestionFactory, as refresh is called through that cast after showTab.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Control openTab(AppWindow appWindow, ObjectKind kind, SidebarTarget target,
            BiFunction createTab) {
        if (! PermissionChecker.checkPermission(AppWindow.getShell(), kind.feature())) {
            return null;
        }
        kind.telemetryLogger().run();
        if (target.getConnection() == null) {
            return null;
        }
        if (! checkConnectionSupported(kind, target.getConnection())) {
            return null;
        }
        TabFolderManager tabFolder = appWindow.getTabFolder();
        DTabFolder info = tabFolder.getActiveFolder();
        TabItem tabItem = tabFolder.createTab(info);
        tabItem.setShowClose(true);
        tabItem.setText(kind.tabTitlePrefix() + target.database());
        Control control = (Control) createTab.apply(info, tabItem);
        tabItem.setControl(control);
        tabFolder.showTab(tabItem);
        ((AskQuestionFactory) control).refresh();
        return control;
    }

    private static boolean checkConnectionSupported(ObjectKind kind, MongoServerConnection connection) {
        // A connection that is not open first needs the server version prompt, and canceling it
        // refuses. Versions from 3.0.0 then pass; anything older, such as a 2.6 server, gets an
        // information dialog and false.
        if (! connection.isOpen()) {
            if (! AppWindow.promptServerVersion(AppWindow.getShell(), connection, kind.dialogTitle())) {
                return false;
            }
        }
        if (connection.isAtLeast(MIN_SUPPORTED_VERSION)) {
            return true;
        }
        MessageDialog.openInformation(AppWindow.getShell(), kind.dialogTitle(),
                "We are very sorry!\n\n" + PermissionChecker.getProductName()
                        + " currently supports " + kind.unsupportedVersionFeatureDescription()
                        + " for MongoDB 3.0 and later.");
        return false;
    }

    // Prefers the active tab's database, then falls back to the sidebar selection.
    private static Optional findTarget(AppWindow appWindow, ObjectKind kind) {
        // Optional.or takes a supplier, so the sidebar lookup, with any warning it shows, runs
        // only when the current tab yields no target.
        return currentTarget(appWindow).or(() -> findSidebarTarget(appWindow.getTreeView(), kind));
    }

    private static Optional currentTarget(AppWindow appWindow) {
        // No target unless tree stats exist, the tree is expanded, the connection is non-null and
        // connected, and a database is named; the target carries no initial name.
        TabFolderManager tabFolder = appWindow.getTabFolder();
        ConnectionInfo info = appWindow.getTreeStats(tabFolder);
        if ((info == null) || appWindow.isTreeCollapsed()) {
            return Optional.empty();
        }
        if (info.getConnection() == null || !info.getConnection().isConnected() || info.getDatabaseName() == null) {
            return Optional.empty();
        }
        return Optional.of(new SidebarTarget(info.getConnection(), info.getDatabaseName(), null));
    }

    private static Optional findSidebarTarget(OpenConnectionsTreeView sidebar, ObjectKind kind) {
        // Only the first selected item's data is resolved, and singleSelection holds only when
        // exactly one item is selected; any error shows a warning and returns empty.
        TreeItem[] selections = sidebar.getSelectedItems();
        boolean noSelection = AppWindow.hasNoSelection(selections);
        Object data = noSelection ? null : selections[0].getData();
        ResolveResult result = resolveSelection(kind, data, noSelection, ! noSelection && (selections.length == 1));
        if (result.hasError()) {
            showSidebarError(sidebar, kind, result.getErrorMessage());
            return Optional.empty();
        }
        return Optional.of(result.getTarget());
    }

    static ResolveResult resolveSelection(ObjectKind kind, Object data, boolean noSelection, boolean singleSelection) {
        // Three failures in order: no selection gives the no-database message, a selection the
        // kind cannot resolve gives the kind's message, and a resolved database the kind flags as
        // unsupported gives that message; only otherwise is the target returned as ok.
        if (noSelection) {
            return ResolveResult.error(NO_DATABASE_SELECTED_MESSAGE);
        }
        Optional resolved = kind.resolveSidebarTarget(data, singleSelection);
        if (resolved.isEmpty()) {
            return ResolveResult.error(kind.unresolvedSelectionMessage());
        }
        return kind.unsupportedTargetMessage(((SidebarTarget) resolved.get()).database())
                .map(ResolveResult::error)
                .orElseGet(() -> ResolveResult.ok((SidebarTarget) resolved.get()));
    }

    private static void showSidebarError(OpenConnectionsTreeView sidebar, ObjectKind kind, String errorMessage) {
        // Focus returns to the tree control after the warning dialog.
        MessageDialogs.showWarning(sidebar.getControl().getShell(), kind.sidebarDialogTitle(), errorMessage);
        sidebar.getControl().setFocus();
    }

    static void openConnectionTab(AppWindow appWindow, DTabFolder ci, String text) {
        // Returns at once for a null or disposed manager. Tree stats supply connection, database
        // and collection only while the tree is expanded; if ConnectionGuard rejects them, the
        // filter handler opens the aggregation editor with the text, otherwise a forced
        // aggregation tab opens for them.
        TabFolderManager manager = ci.getManager();
        if (AppWindow.isNullOrDisposed(manager)) {
            return;
        }
        ConnectionInfo info = appWindow.getTreeStats(manager);
        MongoServerConnection connection = null;
        String databaseName = null;
        String collectionName = null;

        if (info != null && !appWindow.isTreeCollapsed()) {
            connection = info.getConnection();
            databaseName = info.getDatabaseName();
            collectionName = info.getCollectionName();
        }

        if (!ConnectionGuard.isValid(connection, databaseName, collectionName)) {
            OpenConnectionsTreeView connectionsTree = appWindow.getLayoutManager().getTreeView();
            connectionsTree.getFilterHandler().openAggregationEditor(text);
        } else {
            createAggregationTabForced(appWindow, ci, new ConnectionGroup(connection, databaseName, collectionName, null), text);
        }
    }

    /**
     * The two aggregation entry points differ only in the forced flag stored on the request.
     */
    static AggregationEditor createAggregationTab(AppWindow appWindow, DTabFolder ci, ConnectionGroup target, String triggerType) {
        return openAggregation(newAggregationContext(appWindow, ci, target, false), triggerType);
    }

    static AggregationEditor createAggregationTabForced(AppWindow appWindow, DTabFolder ci, ConnectionGroup target, String triggerType) {
        return openAggregation(newAggregationContext(appWindow, ci, target, true), triggerType);
    }

    private static AggregationEditorRequest newAggregationContext(AppWindow appWindow, DTabFolder ci, ConnectionGroup target, boolean forced) {
        return new AggregationEditorRequest(appWindow, ci, target.getDatabaseName(), target.getCollectionName(), target.getConnection(), forced);
    }

    private static AggregationEditor openAggregation(AggregationEditorRequest ctx, String triggerType) {
        // Returns null, in order, when the feature stays unavailable after prompting, the manager
        // is null or disposed, or an unknown server version's prompt is canceled. The connection
        // must be non-null, since isVersionKnown is called on it; telemetry with the trigger type
        // is logged only when all checks pass.
        MongoServerConnection connection = ctx.getConnection();
        DTabFolder ci = ctx.getTabInfo();

        if (!PermissionChecker.isAvailableOrPrompt(AppWindow.getShell(), Feature.AGGREGATION_EDITOR)) {
            return null;
        } else if (AppWindow.isNullOrDisposed(ci.getManager())) {
            return null;
        } else if (!connection.isVersionKnown() && !AppWindow.promptServerVersion(ci.getManager().getShell(), connection, "Aggregation Editor")) {
            return null;
        }

        TelemetryReporter.INSTANCE.logOpenedAggregationScreen(triggerType);
        return TabOpener.openAggregationTab(ctx);
    }

    // Opens a Map-Reduce tab for the collection of the current tab
    static void openDefaultTab(AppWindow appWindow, DTabFolder ci) {
        TabFolderManager manager = ci.getManager();
        if (AppWindow.isNullOrDisposed(manager)) {
            return;
        }
        ConnectionInfo info = appWindow.getTabOf(manager, ConnectionInfo.class);
        OpenConnectionsTreeView treeView = appWindow.getLayoutManager().getTreeView();
        // While the tree has the focus or is collapsed, the tree's selection is used: the filter
        // handler opens the Map-Reduce tab for it.
        if (treeView.hasTreeFocus() || appWindow.isTreeCollapsed()) {
            treeView.getFilterHandler().openMapReduce();
            return;
        }

        // A tab with no info, database or collection goes to the filter handler too; among tool
        // tabs, a view tab gets an information dialog instead of a Map-Reduce tab.
        if (isUnavailable(info)) {
            treeView.getFilterHandler().openMapReduce();
        } else if (info instanceof ActivatableTool settings) {
            if (info instanceof ViewTab) {
                MessageDialogs.showInfo(AppWindow.getShell(), "Map-Reduce Tab", "Views do not support Map-Reduce operations");
            } else {
                ConnectionGroup ctx = new ConnectionGroup(info.getConnection(), info.getDatabaseName(), info.getCollectionName(), null);
                // The tab's query and sort carry over; the scope starts empty (a collection tab
                // has none).
                openMapReduce(appWindow, ci, ctx, new MapReduceSpec(settings.getQuery(), settings.getSort(), ""));
            }
        } else {
            // A connection tab that is not an ActivatableTool opens with an empty spec, as it has
            // no query or sort to carry over.
            ConnectionGroup ctx = new ConnectionGroup(info.getConnection(), info.getDatabaseName(), info.getCollectionName(), null);
            openMapReduce(appWindow, ci, ctx, MapReduceSpec.empty());
        }
    }

    static MapReduceTab openMapReduce(AppWindow appWindow, DTabFolder ci, ConnectionGroup target, MapReduceSpec spec) {
        // Returns null when the feature is not available even after the prompt; telemetry is
        // logged only after that check.
        if (!PermissionChecker.isAvailableOrPrompt(AppWindow.getShell(), Feature.MAP_REDUCE)) {
            return null;
        }

        TelemetryReporter.INSTANCE.logOpenedMapReduceScreen();
        TabFolderManager manager = ci.getManager();
        // The tab item is created first, and shown once its content is in place.
        TabItem item = manager.createTab(ci);
        MapReduceTab tab = MapReduceTab.create(ci, appWindow, target.getConnection(), target.getDatabaseName(), target.getCollectionName(), spec.query(), spec.sort(), spec.scope(), item);
        manager.showTab(item);
        return tab;
    }

    static void openDefaultWithQuery(AppWindow appWindow, DTabFolder ci, String text) {
        // Returns at once for a null or disposed manager. A focused or collapsed tree hands the
        // text to the filter handler's openSqlTabInCurrent; otherwise the current tab's info
        // decides, and isNotConnected hands off to the filter handler with the folder.
        TabFolderManager manager = ci.getManager();
        if (AppWindow.isNullOrDisposed(manager)) {
            return;
        }
        OpenConnectionsTreeView treeView = appWindow.getLayoutManager().getTreeView();
        if (treeView.hasTreeFocus() || appWindow.isTreeCollapsed()) {
            treeView.getFilterHandler().openSqlTabInCurrent(text);
        } else {
            ConnectionInfo info = appWindow.getTabOf(manager, ConnectionInfo.class);
            if (isNotConnected(info)) {
                treeView.getFilterHandler().openSqlTab(ci, text);
            } else {
                ConnectionGroup ctx = new ConnectionGroup(info.getConnection(), info.getDatabaseName(), info.getCollectionName(), null);
                // Unlike the Map-Reduce path, no collection name is required here.
                openSqlTab(appWindow, ci, ctx, text);
            }
        }
    }

    static SqlTab openSqlTab(AppWindow appWindow, DTabFolder ci, ConnectionGroup target, String text) {
        // Returns null for a null or disposed manager or when the SQL feature stays unavailable;
        // then, if the saved default view is SQL, it is switched to the collection view and saved,
        // and a dialog explains the change. The text is used only for the telemetry event.
        if (AppWindow.isNullOrDisposed(ci.getManager())) {
            return null;
        } else if (!PermissionChecker.isAvailableOrPrompt(AppWindow.getShell(), Feature.SQL_QUERY)) {
            if (AiSettingsChecker.getInstance().getDefaultView() == ViewType.SQL) {
                AiSettingsChecker.getInstance().setDefaultView(ViewType.COLLECTION_VIEW);
                AiSettingsChecker.getInstance().save();

                MessageDialogs.showInfo(
                        AppWindow.getShell(),
                        "Default View",
                        "You currently have the SQL tab configured as your default collection view.\n\nUnfortunately, the SQL tab is not available in your current edition of "
                                + PermissionChecker.currentEditionName()
                                + ".\n\nWe have activated the default collection view tab for you. You can change this setting at any time in the 'General' section of your preferences.");
            }
            return null;
        }
        TelemetryReporter.INSTANCE.logOpenedSqlTab(text);
        return TabOpener.openViewTab(new ViewRequest(appWindow, ci, target.getConnection(), target.getDatabaseName(), target.getCollectionName()));
    }

    private static DTabFolder contextFor(AppWindow appWindow, Composite parentComposite) {
        // Uses the parent when it is a DTabFolder; otherwise falls back to the selected tab of the
        // window's tab folder.
        return parentComposite instanceof DTabFolder ? (DTabFolder) parentComposite : appWindow.getTabFolder().getSelectedTab();
    }

    static AggregationEditor reopenAggregation(AppWindow appWindow, AggregationEditor from) {
        // Skips openAggregation's prompts and telemetry: only openAggregationTab's permission
        // check applies, and the request is not forced.
        return TabOpener.openAggregationTab(new AggregationEditorRequest(
                appWindow,
                contextFor(appWindow, from.getParent()),
                from.getDatabaseName(),
                from.getCollectionName(),
                from.getConnection(),
                false));
    }

    static MapReduceTab reopenMapReduce(AppWindow appWindow, MapReduceTab from) {
        // Only the connection, database and collection carry over; query, sort and scope start
        // empty.
        return openMapReduce(appWindow,
                contextFor(appWindow, from.getParent()),
                new ConnectionGroup(from.getConnection(), from.getDatabaseName(), from.getCollectionName(), null),
                MapReduceSpec.empty());
    }

    static SqlTab reopenSqlTab(AppWindow appWindow, SqlTab from) {
        // Goes straight to openViewTab, with no permission check or telemetry as in openSqlTab.
        return TabOpener.openViewTab(new ViewRequest(appWindow,
                contextFor(appWindow, from.getParent()),
                from.getConnection(),
                from.getDatabaseName(),
                from.getCollectionName()));
    }

    static boolean isUnavailable(ConnectionInfo ci) {
        // True for null info or a database or collection name that ConnectionGuard.isBlank
        // rejects; the connection is not checked.
        return ci == null || ConnectionGuard.isBlank(ci.getDatabaseName()) || ConnectionGuard.isBlank(ci.getCollectionName());
    }

    static boolean isNotConnected(ConnectionInfo ci) {
        // True for null info, a blank database name or a null connection; the collection name is
        // not checked.
        return ci == null || ConnectionGuard.isBlank(ci.getDatabaseName()) || ci.getConnection() == null;
    }
}
