package app.eldanex.gui;

import org.eclipse.swt.widgets.Composite;

import app.utils.Feature;
import app.utils.PermissionChecker;
import app.utils.connman.Connection2;
import t3.eldanex.gui.mapreduce.MapReduceTab;
import t3.eldanex.gui.query.AggregationEditor;
import t3.eldanex.gui.sql.SqlTab;
import t3.utils.swt.tabs.ConnectionInfo;
import t3.utils.swt.tabs.ConnectionInfo2;
import t3.utils.swt.tabs.ConnectionManager;
import t3.utils.swt.tabs.TabItem;
import t3.utils.settings.AiSettingsChecker;
import t3.utils.settings.ViewType;
import t3.utils.connlist.ConnectionGroup;
import t3.utils.gui.connection.MessageDialogs;
import t3.utils.logging.TelemetryReporter;

final class TabOpener3 {

    private TabOpener3() {}

    /**
     * Uses the current tree selection only when the tree is expanded; otherwise, or when that
     * selection is incomplete, the text opens as a script through the filter handler.
     */
    static void openConnectionTab(AppWindow appWindow, ConnectionInfo2 ci, String text) {
        ConnectionManager manager = ci.getManager();
        if (AppWindow.isNullOrDisposed(manager)) {
            return;
        }
        ConnectionInfo info = appWindow.getTreeStats(manager);
        Connection2 connection = null;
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
            // Uses the forced context, unlike createAggregationTab.
            createAggregationTabForced(appWindow, ci, new ConnectionGroup(connection, databaseName, collectionName, null), text);
        }
    }

    static AggregationEditor createAggregationTab(AppWindow appWindow, ConnectionInfo2 ci, ConnectionGroup target, String triggerType) {
        return openAggregation(newAggregationContext(appWindow, ci, target, false), triggerType);
    }

    static AggregationEditor createAggregationTabForced(AppWindow appWindow, ConnectionInfo2 ci, ConnectionGroup target, String triggerType) {
        return openAggregation(newAggregationContext(appWindow, ci, target, true), triggerType);
    }

    private static CancellableTask newAggregationContext(AppWindow appWindow, ConnectionInfo2 ci, ConnectionGroup target, boolean forced) {
        return new CancellableTask(appWindow, ci, target.getDatabaseName(), target.getCollectionName(), target.getConnection(), forced);
    }

    /**
     * Stops with null when the editor feature is unavailable, the manager is gone, or an unknown
     * server version is not supplied by the user; telemetry logs only opened tabs.
     */
    private static AggregationEditor openAggregation(CancellableTask ctx, String triggerType) {
        Connection2 connection = ctx.getConnection();
        ConnectionInfo2 ci = ctx.getTabInfo();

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
    static void openDefaultTab(AppWindow appWindow, ConnectionInfo2 ci) {
        ConnectionManager manager = ci.getManager();
        if (AppWindow.isNullOrDisposed(manager)) {
            return;
        }
        ConnectionInfo info = (ConnectionInfo) appWindow.getTabOf(manager, ConnectionInfo.class);
        OpenConnectionsTreeView treeView = appWindow.getLayoutManager().getTreeView();
        // While the tree has the focus or is collapsed, the tree's selection is used: the filter
        // handler opens the Map-Reduce tab for it.
        if (treeView.hasTreeFocus() || appWindow.isTreeCollapsed()) {
            treeView.getFilterHandler().openMapReduce();
            return;
        }

        if (isUnavailable(info)) {
            treeView.getFilterHandler().openMapReduce();
        } else if (info instanceof ActivatableTool settings) {
            // Views are reported as unsupported for Map-Reduce instead of opening a tab.
            if (info instanceof ViewTab) {
                MessageDialogs.showInfo(AppWindow.getShell(), "Map-Reduce Tab", "Views do not support Map-Reduce operations");
            } else {
                ConnectionGroup ctx = new ConnectionGroup(info.getConnection(), info.getDatabaseName(), info.getCollectionName(), null);
                // The tab's query and sort carry over; the scope starts empty (a collection tab
                // has none).
                openMapReduce(appWindow, ci, ctx, new MapReduceSpec(settings.getQuery(), settings.getSort(), ""));
            }
        } else {
            ConnectionGroup ctx = new ConnectionGroup(info.getConnection(), info.getDatabaseName(), info.getCollectionName(), null);
            openMapReduce(appWindow, ci, ctx, MapReduceSpec.empty());
        }
    }

    static MapReduceTab openMapReduce(AppWindow appWindow, ConnectionInfo2 ci, ConnectionGroup target, MapReduceSpec spec) {
        if (!PermissionChecker.isAvailableOrPrompt(AppWindow.getShell(), Feature.MAP_REDUCE)) {
            return null;
        }

        TelemetryReporter.INSTANCE.logOpenedMapReduceScreen();
        ConnectionManager manager = ci.getManager();
        // The tab item is created first, and shown once its content is in place.
        TabItem item = manager.createTab(ci);
        MapReduceTab tab = MapReduceTab.create(ci, appWindow, target.getConnection(), target.getDatabaseName(), target.getCollectionName(), spec.query(), spec.sort(), spec.scope(), item);
        manager.showTab(item);
        return tab;
    }

    static void openDefaultWithQuery(AppWindow appWindow, ConnectionInfo2 ci, String text) {
        ConnectionManager manager = ci.getManager();
        if (AppWindow.isNullOrDisposed(manager)) {
            return;
        }
        OpenConnectionsTreeView treeView = appWindow.getLayoutManager().getTreeView();
        if (treeView.hasTreeFocus() || appWindow.isTreeCollapsed()) {
            treeView.getFilterHandler().openSqlTabInCurrent(text);
        } else {
            ConnectionInfo info = (ConnectionInfo) appWindow.getTabOf(manager, ConnectionInfo.class);
            if (isNotConnected(info)) {
                treeView.getFilterHandler().openSqlTab(ci, text);
            } else {
                ConnectionGroup ctx = new ConnectionGroup(info.getConnection(), info.getDatabaseName(), info.getCollectionName(), null);
                openSqlTab(appWindow, ci, ctx, text);
            }
        }
    }

    static SqlTab openSqlTab(AppWindow appWindow, ConnectionInfo2 ci, ConnectionGroup target, String text) {
        if (AppWindow.isNullOrDisposed(ci.getManager())) {
            return null;
        } else if (!PermissionChecker.isAvailableOrPrompt(AppWindow.getShell(), Feature.SQL_QUERY)) {
            // When SQL is the default view but unavailable, the default switches to the collection
            // view and is saved, so the notice appears only once.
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

    private static ConnectionInfo2 contextFor(AppWindow appWindow, Composite parentComposite) {
        // Falls back to the selected tab when the parent is not a tab context.
        return parentComposite instanceof ConnectionInfo2 ? (ConnectionInfo2) parentComposite : appWindow.getTabFolder().getSelectedTab();
    }

    /**
     * Reopens with the source editor's connection, database and collection, without the permission
     * or version checks of openAggregation.
     */
    static AggregationEditor reopenAggregation(AppWindow appWindow, AggregationEditor from) {
        return TabOpener.openAggregationTab(new CancellableTask(
                appWindow,
                contextFor(appWindow, (Composite) from.getParent()),
                from.getDatabaseName(),
                from.getCollectionName(),
                from.getConnection(),
                false));
    }

    static MapReduceTab reopenMapReduce(AppWindow appWindow, MapReduceTab from) {
        return openMapReduce(appWindow,
                contextFor(appWindow, (Composite) from.getParent()),
                new ConnectionGroup(from.getConnection(), from.getDatabaseName(), from.getCollectionName(), null),
                MapReduceSpec.empty());
    }

    static SqlTab reopenSqlTab(AppWindow appWindow, SqlTab from) {
        return TabOpener.openViewTab(new ViewRequest(appWindow,
                contextFor(appWindow, (Composite) from.getParent()),
                from.getConnection(),
                from.getDatabaseName(),
                from.getCollectionName()));
    }

    /**
     * Unavailable needs a database and collection; isNotConnected instead needs a database and a
     * connection.
     */
    static boolean isUnavailable(ConnectionInfo ci) {
        return ci == null || ConnectionGuard.isBlank(ci.getDatabaseName()) || ConnectionGuard.isBlank(ci.getCollectionName());
    }

    static boolean isNotConnected(ConnectionInfo ci) {
        return ci == null || ConnectionGuard.isBlank(ci.getDatabaseName()) || ci.getConnection() == null;
    }
}
