/*
 * Opens tabs in the application window for three kinds of request: server info, status and
 * status-chart tabs; compare-and-sync and schema explorer tabs; and report tabs. Server tabs
 * resolve a connection from the first selected tree item, or build a separate connection to a
 * dedicated server, and hand it to a dispose listener together with a flag saying whether it was
 * built here. Compare-and-sync and schema tabs choose between the current tab's connection info
 * and the tree selection. Report tabs arrive through the session once attachSession has registered
 * loadCollections as its report opener. That path loads collection or view names first, possibly
 * completing later on the UI thread, then checks the source still exists before creating the tab
 * and running its first query.
 */
package app.eldanex.gui;

import java.util.Objects;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import org.bson.Document;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.TreeItem;
import org.pmw.tinylog.Logger;

import t3.datacompare.gui.ActionHandler;
import t3.eldanex.gui.tabs.TabCreator;
import t3.eldanex.gui.tabs.AbstractDocumentTab;
import t3.eldanex.gui.tabs.ServerInfoWindow;
import t3.eldanex.gui.tabs.ServerStatusPanel;
import t3.eldanex.gui.tabs.ServerStatusTab;
import t3.schema.Namespace;
import t3.datasession.api.DataSession;
import t3.reports.target.ViewTarget;
import app.utils.DocumentUtils;
import app.utils.Feature;
import app.utils.PermissionChecker;
import app.utils.connman.MongoServerConnection;
import app.utils.connman.ConnectionError;
import app.utils.connman.ConnectionSettings;
import app.utils.connman.ProgressMonitor;
import app.utils.connman.ServerCommandFactory;
import app.utils.connman.mongodb.MongoClientBuilder;
import t3.utils.connman.model.ServerEntry;
import t3.utils.swt.tabs.ConnectionInfo;
import t3.utils.swt.tabs.DTabFolder;
import t3.utils.swt.tabs.TabFolderManager;
import t3.utils.gui.connection.MessageDialogs;
import t3.utils.settings.AiSettingsChecker;
import t3.utils.query.QueryConnectionInfo;
import t3.utils.connlist.CollectionNode;
import t3.utils.connlist.ColorableItem;
import t3.utils.connlist.ConnectionTreeNode;
import t3.utils.connlist.DatabaseNode;
import t3.utils.connlist.RevealTarget;
import t3.utils.connlist.ViewNode;

/**  
 * Opens server, schema and report tabs in the application window.
 */
public final class ViewLauncher
{
    //~ Instance fields --------------------------------------------------------

    final AppWindow appWindow;
    
    /*
     * Session that asks this launcher to open report tabs.
     */
    private DataSession session;

    //~ Constructors -----------------------------------------------------------

    /**
     * Creates a new ViewLauncher object.
     *
     * @param appWindow The parent AppWindow.
     */
    ViewLauncher(AppWindow appWindow)
    {
        // Every tree selection, tab folder, layout and shell lookup in this class goes through
        // this window.
        this.appWindow = appWindow;
    }

    //~ Methods ----------------------------------------------------------------

    /**
     * Get the attached session.
     *
     * @return the session
     */
    public DataSession getSession()
    {
        // Null until attachSession has been called.
        return session;
    }

    /**
     * The session must be non-null, since the report opener is registered on it straight away;
     * from then on, report requests made through the session end up in loadCollections.
     */
    void attachSession(DataSession session)
    {
        this.session = session;

        session.setReportOpener(
            (ViewTarget vt, String cs, TabFolderManager cm) -> loadCollections(
                vt,
                cs,
                cm));
    }

    /**
     * Open server info tab for the selected server.
     *
     * @return The server info tab pane.
     */
    AbstractDocumentTab openServerInfo()
    {
        // A null dedicated server means the selected tree item's connection is used unchanged.
        return openServerInfo(null);
    }

    /**
     * Shared path for the server info and server status tabs: resolve the target, let the creator
     * build the tab from the tab folder's connection context and the resolved connection (null
     * when nothing usable is selected), add it, point it at a database and refresh it. The dispose
     * listener receives the whole target, so it can tell a connection built just for this tab from
     * the tree's own.
     */
    private AbstractDocumentTab openWindow(
        String  title,
        ServerEntry  dedicatedServer,
        BiFunction<DTabFolder, MongoServerConnection, AbstractDocumentTab>  creator)
    {
        // Resolve the connection from the tree selection or the dedicated
        // server.
        StatusTarget  target = resolveStatusTarget(dedicatedServer);

        // Create the tab and associate the proper connection.
        AbstractDocumentTab  tab =
            creator.apply(
                appWindow.getTabFolder().getConnectionContext(),
                target.getConnection());
        // The tab is placed in the window before it is pointed at a database and refreshed.
        TabOpener.addTab(appWindow, title, tab);

        // Server info and status data are read against the admin database rather than any user
        // database.
        tab.setDatabaseName("admin");
        tab.refresh();

        tab.addDisposeListener(new CloseOnDisposeListener(this, target));
        return tab;
    }

    /**
     * Open server info tab for the server of the selected connection.
     *
     * @param dedicatedServer if non-null, the server for which server status
     *        will be shown in this server info tab.
     *
     * @return The server info tab pane.
     */
    AbstractDocumentTab openServerInfo(ServerEntry  dedicatedServer)
    {
        // The creator lambda receives the tab folder's connection context and the resolved
        // connection from openWindow.
        return openWindow(
            "Server Info",
            dedicatedServer,
            (info2, connection) -> ServerInfoWindow.create(
                info2,
                appWindow,
                connection));
    }

    /**
     * Open server status charts for the server of the selected connection.
     *
     * @return The server status pane.
     */
    Composite openStatusCharts()
    {
        return openStatusCharts(null);
    }

    Composite openStatusCharts(ServerEntry  dedicatedServer)
    {
        // When the feature is unavailable this returns null before any connection is resolved, so
        // callers must accept a null pane.
        if (!PermissionChecker.isFeatureAvailable(
                AppWindow.getShell(),
                Feature.SERVER_STATUS_CHARTS))
        {
            return null;
        }

        // Resolve the connection from the tree selection or the dedicated
        // server.
        StatusTarget  target = resolveStatusTarget(dedicatedServer);

        // Create the tab and associate the proper connection.
        ServerStatusPanel  tab = ServerStatusPanel.create(
            appWindow.getTabFolder().getConnectionContext(),
            target.getConnection());

        // Unlike openWindow, this pane is neither given a database name nor refreshed here.
        TabOpener.addTab(
            appWindow,
            "Server Status Charts",
            tab);

        // This uses a different dispose listener than openWindow's tabs, and it also receives the
        // target so it knows whether the connection was built for this pane.
        tab.addDisposeListener(new ConnectionCloseListener(this, target));
        return tab;
    }

    /**
     * Open server status for the server of the selected connection.
     *
     * @return The server status tab.
     */
    AbstractDocumentTab openServerStatus()
    {
        return openServerStatus(null);
    }

    AbstractDocumentTab openServerStatus(ServerEntry  dedicatedServer)
    {
        return openWindow(
            "Server Status",
            dedicatedServer,
            (info2, connection) -> ServerStatusTab.create(
                info2,
                appWindow,
                connection));

    }

    /**
     * Gets the connection and an ownership flag through four cases. Nothing selected, or a
     * selected item that is not a ColorableItem, gives (null, false). A ColorableItem without a
     * dedicated server gives (its connection, false). With a dedicated server, a new connection
     * gives (new, true), and a ConnectionError falls back to (item connection, false).
     */
    private StatusTarget resolveStatusTarget(ServerEntry  dedicatedServer)
    {
        TreeItem[]  selection =
            appWindow.getLayoutManager().getTreeView().getSelectedItems();

        // Only the first selected item is ever consulted, even when several are selected.
        if (AppWindow.hasNoSelection(selection))
        {
            // Nothing selected: no connection.
            return new StatusTarget(null, false);
        }

        // The first selected tree item carries the model object.
        Object  modelObject = selection[0].getData();

        if (modelObject instanceof ColorableItem)
        {
            MongoServerConnection  connection =
                ((ColorableItem) modelObject).getConnection();

            // A dedicated server gets its own connection.
            if (dedicatedServer != null)
            {
                // A copy of the selected item's connection settings is retargeted to the dedicated
                // server's host and port before connecting.
                ConnectionSettings  settings =
                    new ConnectionSettings(connection.getSettings());

                // The logged name is the selected connection's display name, not the dedicated
                // server's host.
                Logger.info("Showing server status for single shard server: " +
                            connection.getDisplayName());

                settings.setServer(
                    dedicatedServer.getHost(),
                    dedicatedServer.getPort());

                try
                {
                    // The flag is true only here, marking a connection built separately from the
                    // tree item's connection.
                    return new StatusTarget(
                        MongoClientBuilder.getInstance().build(settings, dedicatedServer, ProgressMonitor.NONE),
                        true);
                }
                catch (ConnectionError connErr)
                {
                    // Fall back to a status window for the original server.
                    Logger.error(
                        "Error during establishing connection to dedicated " +
                        "server. Showing default status charts.\n" + connErr);
                }
            }
            // end if

            return new StatusTarget(connection, false);
        }
        else
        {
            // No connection-bound item selected: no connection.
            return new StatusTarget(null, false);
        }
    }

    /**
     * Open an appropriate view depending on the current connection or the
     * tree selection.
     */
    void openCompareAndSync()
    {
        // Short-circuit order matters: openSelectedItem only runs when there is no active session,
        // meaning no tab connection info or a collapsed tree. If it opens nothing, the fallback is
        // a compare-and-sync tab with no source connection or item. For example, a collapsed tree
        // with a database node selected opens the tab from that node.
        if (!hasActiveSession(
                appWindow.getTreeStats(
                    appWindow.getTabFolder()))  &&
            openSelectedItem()) /*then*/
        {
            // A tab has been opened for the selected item in the tree.
            return;
        }
        // end if

        TabOpener.openCompareSyncTab(
            appWindow,
            (MongoServerConnection)null /*fromConnection*/,
            (ColorableItem)null /*fromItem*/,
            appWindow.getTabFolder().getConnectionContext());
    }

    /**
     * Returns false when conn is null, whatever the tree state.
     */
    private boolean hasActiveSession(ConnectionInfo conn)
    {
        // A connection counts as active only while the tree is expanded; with the tree collapsed,
        // openCompareAndSync tries the selected tree item instead.
        return ((conn != null)  &&
                !appWindow.isTreeCollapsed());
    }

    /**
     * Returns true only after a tab was opened. An empty selection or a non-openable first item
     * gives false, so the caller opens its fallback tab.
     */
    private boolean openSelectedItem()
    {
        TreeItem[]  selection =
            appWindow.getLayoutManager().getTreeView().getSelectedItems();

        if (AppWindow.hasNoSelection(selection))
        {
            return false;
        }

        Object  modelObject =
            selection[0].getData();

        if (!isOpenable(modelObject))
        {
            return false;
        }

        // isOpenable has already accepted the object; it supplies both the source connection and
        // the source item of the tab.
        ColorableItem  item =
            (ColorableItem) modelObject;

        TabOpener.openCompareSyncTab(
            appWindow,
            item.getConnection(),
            item /*fromItem*/,
            appWindow.getTabFolder().getConnectionContext());

        return true;
    }

    /**
     * Only connection, database and collection nodes qualify; a selected view node, for instance,
     * gives false, and openCompareAndSync then opens an empty compare tab.
     */
    private boolean isOpenable(Object  modelObject)
    {
        return (modelObject instanceof ConnectionTreeNode)  ||
               (modelObject instanceof DatabaseNode)        ||
               (modelObject instanceof CollectionNode);
    }

    /**
     * Each call returns a new runner bound to this launcher.
     */
    ActionHandler newHandler()
    {
        return new ComparisonRunner(this);
    }

    /**
     * Open a schema explorer tab for the current tab's connection or for the
     * collection or view selected in the tree.
     */
    void openSchemaExplorer()
    {
        // Returns silently when the feature is unavailable; nothing is opened.
        if (!PermissionChecker.isFeatureAvailable(
                AppWindow.getShell(),
                Feature.SCHEMA_EXPLORER)) /*then*/
        {
            return;
        }
        // end if

        ConnectionInfo conn =
            appWindow.getTreeStats(appWindow.getTabFolder());

        TreeItem[]  selection =
            appWindow.getLayoutManager().getTreeView().getSelectedItems();

        // Data of the first selected item, or null when the selection is null or empty.
        Object  selectedObject =
            ((selection == null)  ||
             (selection.length == 0)) ? null : selection[0].getData();

        // Only collection and view nodes can serve as a reveal target; any other selection becomes
        // null.
        RevealTarget  revealTarget =
            (selectedObject instanceof CollectionNode  ||
             selectedObject instanceof  ViewNode)
                ? (RevealTarget) selectedObject
                : null;

        // Precedence: the current tab's collection wins when canExploreSchema holds; otherwise a
        // selected collection or view is used; otherwise an empty schema tab is opened and the
        // method returns early.
        Namespace target;
        if (canExploreSchema(conn))
        {
            target = buildSchemaTarget(conn);
        }
        else if (revealTarget == null)
        {
            openEmptySchema();
            return;
        }
        else
        {
            target = schemaFromItem(revealTarget);
        }
        // end if

        StyledString  label = buildSchemaTitle(target);
        // The newly opened schema tab receives keyboard focus.
        TabOpener.openSchemaExplorerTab(
            appWindow,
            label,
            target).setFocus();
    }

    /**
     * All four conditions must hold. An empty collection name means the current tab is not on a
     * collection, and a collapsed tree disables this path just as in hasActiveSession.
     */
    private boolean canExploreSchema(ConnectionInfo  conn)
    {
        return ((conn != null)                          &&
                !appWindow.isTreeCollapsed()                &&
                !ConnectionGuard.isEmpty(conn.getCollectionName()))  &&
               (conn.getConnection() != null);
    }

    /**
     * A query tab's query and query options are carried into the namespace, so the explorer works
     * on the same filtered documents; other connection infos give just the collection.
     */
    private Namespace buildSchemaTarget(ConnectionInfo  conn)
    {
        Namespace  target =
            Namespace.forCollection(
                conn.getConnection(),
                true,
                conn.getDatabaseName(),
                conn.getCollectionName());

        if (conn instanceof QueryConnectionInfo)
        {
            target.setQuery(
                ((QueryConnectionInfo) conn).getQuery());

            target.setQueryOptions(
                ((QueryConnectionInfo) conn).getQueryOptions());
        }
        // end if

        return target;
    }

    /**
     * With no connection and no selectable target, the tab gets a bare namespace and the plain
     * title "Schema".
     */
    private void openEmptySchema()
    {
        Namespace  target = new Namespace();
        StyledString  label = new StyledString("Schema");

        TabOpener.openSchemaExplorerTab(
            appWindow,
            label,
            target).setFocus();
    }

    /**
     * A ViewNode becomes a view namespace; every other reveal target, which openSchemaExplorer
     * limits to CollectionNode, becomes a collection namespace.
     */
    private Namespace schemaFromItem(RevealTarget  revealTarget)
    {
        if (revealTarget instanceof ViewNode)
        {
            return Namespace.forView(
                revealTarget.getConnection(),
                true,
                revealTarget.getDatabaseName(),
                revealTarget.getName());
        }
        else
        {
            return Namespace.forCollection(
                revealTarget.getConnection(),
                true,
                revealTarget.getDatabaseName(),
                revealTarget.getName());
        }
    }

    /**
     * With a connection present, the title is "Schema: " followed by a styled value built from the
     * connection, database and collection. Without one, only the collection name is appended,
     * giving for example "Schema: orders".
     */
    private StyledString buildSchemaTitle(Namespace  target)
    {
        StyledString  label =
            new StyledString("Schema: ");

        String  collectionName =
            target.getCollectionName();
        Optional<MongoServerConnection> maybeConnection =
            target.getConnection();

        if (maybeConnection.isPresent())
        {
            label.append(
                StyledLabels.styledValue(
                    maybeConnection.get(),
                    target.getDatabaseName(),
                    collectionName));
        }
        else
        {
            label.append(collectionName);
        }
        // end if

        return label;
    }

    /**
     * Report-opener entry point registered by attachSession. The namespace must carry a
     * connection, since Optional.get throws otherwise. Collection or view names are loaded first,
     * because openCollectionReport and openViewReport check the source against the loaded names.
     */
    void loadCollections(
        ViewTarget        target,
        String            wbqlQuery,
        TabFolderManager manager)
    {
        Namespace  sourceOfInterest     = target.getNamespace();
        MongoServerConnection  sourceConnection =
            sourceOfInterest.getConnection().get();
        
        // The callback is built before loading starts so the loader can invoke it when an
        // asynchronous load finishes.
        Consumer<Throwable>  callback = 
            createLoadCallback(
                target,
                wbqlQuery,
                manager);

        // A non-null result means the names are already available; otherwise
        // the callback opens the tab once they have been loaded.
        boolean loaded =
            sourceOfInterest.isView() ?
                sourceConnection.loadViews(
                    sourceOfInterest.getDatabaseName(),
                    callback) != null:
                sourceConnection.loadCollections(
                    sourceOfInterest.getDatabaseName(),
                    true,
                    callback) != null;
        
        // On the synchronous path the tab opens immediately here; on the asynchronous path openTab
        // is reached only through the callback.
        if (loaded)
        {
            openTab(
                target,
                wbqlQuery,
                manager);
        }
    }
    
    private Consumer<Throwable> createLoadCallback(
        ViewTarget         target,
        String             wbqlQuery,
        TabFolderManager  manager)
    {
        // The callback may be called off the UI thread, so the error dialog and the tab creation
        // are moved onto the SWT display thread with asyncExec.
        return (error) ->     // null when loading succeeded
            Display.getDefault().asyncExec(
                () ->
                {
                    if (error != null) /*then*/
                    {
                        // A load failure shows an error dialog and opens no tab.
                        MessageDialogs.showThrowableError(
                            AppWindow.getShell(),
                            "Load Failed",
                            "Failed to load the collections and views of " + 
                                "database '" +
                                target.getDatabaseName() + "'.",
                            error);
                        return;
                    }
                    // end if
                    
                    openTab(
                        target,
                        wbqlQuery,
                        manager);
                });
    }

    private void openTab(
        ViewTarget         target,
        String             wbqlQuery,
        TabFolderManager  manager)
    {
        // The permission is checked when the tab is actually opened, which on the asynchronous
        // path is after loading has finished.
        if (!PermissionChecker.isFeatureAvailable(
                AppWindow.getShell(),
                Feature.COLLECTION_TAB)) /*then*/
        {
            return;
        }

        // The namespace decides the kind: a view opens through its command factory, and anything
        // else is treated as a collection.
        if (target.getNamespace().isView())   // View specified in the target?
        {
            openViewReport(
                target,
                wbqlQuery,
                manager);
        }
        else
        {
            openCollectionReport(
                target,
                wbqlQuery,
                manager);
        }
    }

    /**
     * Creates a report tab from a view.
     */
    private void openViewReport(
        ViewTarget         target,
        String             wbqlQuery,
        TabFolderManager  manager)
    {
        Namespace  sourceOfInterest = target.getNamespace();
        MongoServerConnection  sourceConnection =
            sourceOfInterest.getConnection().get();

        // The view definition is looked up by database and view name; a null result means the view
        // no longer exists on the server.
        ServerCommandFactory sourceViewDef =
            sourceConnection
                            .findCommandFactory(
                                sourceOfInterest.getDatabaseName(),
                                sourceOfInterest.getCollectionName());
        
        // A missing view shows an error dialog and stops before any tab is created.
        if (sourceViewDef == null)
        {
            MessageDialogs.showErrorDialog(
                AppWindow.getShell(),
                "View could not be found.",
                "The view '" +
                sourceOfInterest.getDatabaseName() +
                "." +
                sourceOfInterest.getCollectionName() +
                "' on which this report " +
                "is based, does no longer exist.");
            return;
        }
        // end if

        ViewTab  reportTab =
            TabOpener.openDocumentTab(
                new ViewReportRequest(
                    appWindow,
                    manager,
                    target.getDatabaseName(),
                    sourceViewDef,
                    sourceOfInterest.getConnection().get()));
        
        // The tab is configured before its query runs, so the first page already uses the report's
        // names, query text and filter.
        configureReport(
            reportTab,
            target,
            wbqlQuery);
        // Runs the first page: the limit comes from the settings page size, starting at offset
        // zero.
        reportTab.runQuery(
            getDocumentLimit(
                sourceConnection),
            0/*skip*/);
    }

    /**
     * Creates a report tab from a collection.
     */
    private void openCollectionReport(
        ViewTarget         target,
        String             wbqlQuery,
        TabFolderManager  manager)
    {
        Namespace  sourceOfInterest = target.getNamespace();
        MongoServerConnection  sourceConnection =
            sourceOfInterest.getConnection().get();
        
        // Existence check: the source name must exactly match (Objects.equals) one of the
        // database's loaded collection names; otherwise an error dialog is shown and no tab is
        // created.
        if (!sourceConnection.getCollectionNames(
                sourceOfInterest.getDatabaseName(), true, true)
                .stream()
                .filter(coll ->
                            Objects.equals(
                                coll,
                                sourceOfInterest.getCollectionName()))
                .findFirst()
                .isPresent())
        {
            MessageDialogs.showErrorDialog(
                AppWindow.getShell(),
                "Collection could not be found.",
                "The collection '" +
                sourceOfInterest.getDatabaseName() +
                "." +
                sourceOfInterest.getCollectionName() +
                "' on which this report " +
                "is based, does no longer exist.");
            return;
        }

        // Collection reports are built through TabCreator, whereas view reports go through
        // TabOpener with a request object.
        CollectionTab  reportTab =
            TabCreator.createCollectionTab(
                manager,
                target.getDatabaseName(),
                target.getCollectionName(),
                sourceOfInterest.getConnection().get());

        configureReport(
            reportTab,
            target,
            wbqlQuery);
        // As for views, the first page starts at offset zero and is sized by the settings page
        // size.
        reportTab.runQuery(
            getDocumentLimit(sourceConnection),
            0/*skip*/);
    }
    
    /**
     * Applies the target's database and collection names, the query text and a filter string. A
     * Document filter becomes its JSON, any other non-null filter its toString(), and null becomes
     * "{}", so the tab always receives a filter. For example, a Document with status "A" becomes
     * {"status": "A"}.
     */
    private void configureReport(
        ActivatableTool  reportTab,
        ViewTarget       target,
        String           wbqlQuery)
    {
        reportTab.setDatabaseName(target.getDatabaseName());
        reportTab.setCollectionName(target.getCollectionName());
        reportTab.setQueryText(wbqlQuery);

        Object  filterSpec =
            target.getFilter();

        if (filterSpec instanceof Document)
        {
            reportTab.setFilter(
                ((Document) filterSpec).toJson());
        }
        else if (target.getFilter() !=  null)
        {
            reportTab.setFilter(
                target.getFilter().toString());
        }
        else
        {
            reportTab.setFilter("{}");
        }
    }

    /**
     * Connections have no page size of their own: the page size of the settings applies.
     */
    private int getDocumentLimit(MongoServerConnection  sourceConnection)
    {
        // Every connection gets the same limit, the page size from the default settings.
        return
                AiSettingsChecker.getDefaults().getPageSize();
    }
}
