/*
 * Opens collection and view tabs in the main window: from the connection tree, from a saved query,
 * from a reference id, or with a page size the user types in. Every path that would show a tab
 * first passes PermissionChecker.checkFeature for COLLECTION_TAB and gives null if that fails,
 * then logs a telemetry event. Some paths look for a matching open tab through TabCreator.findTab
 * and bring it forward instead of creating one; the others always create a new tab. A new tab
 * loads its first page at offset 0 only while AiSettingsChecker reports isAiEnabled, using the
 * settings' default page size unless the user chose one.
 */
package app.eldanex.gui;

import app.utils.hex.MongoConverter;
import java.util.OptionalInt;

import org.apache.commons.math3.util.Pair;
import org.bson.Document;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;

import t3.eldanex.gui.tabs.TabCreator;
import app.utils.Feature;
import app.utils.FeatureFlag;
import app.utils.PermissionChecker;
import app.utils.connman.MongoServerConnection;
import app.utils.connman.ServerCommandFactory;
import t3.utils.connlist.CollectionNode;
import t3.utils.connlist.ConnectionGroup;
import t3.utils.connlist.RevealTarget;
import t3.utils.connlist.ViewNode;
import t3.utils.query.builder.SearchQuery;
import t3.utils.query.builder.FindQuery;
import t3.utils.settings.AiSettingsChecker;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.tabs.TabFolderManager;
import t3.utils.swt.tabs.TabItem;
import t3.utils.logging.TelemetryReporter;

public final class CollectionViewOpener {

    private CollectionViewOpener() {
    }

    /**
     * Entry point for the tree. It takes a target only from a CollectionNode or ViewNode selection
     * while the tree is not collapsed. In any other case all three values stay null, so the check
     * below fails and the notifier shows a notice for the given origin.
     */
    static void openCollection(AppWindow appWindow, String origin) {
        // The collection or view selected in the connection tree, as the tree's Open Collection reads it.
        Object selected = appWindow.getTreeView().getFirstSelected();
        MongoServerConnection connection = null;
        String databaseName = null;
        String collectionName = null;
        if ((selected instanceof CollectionNode || selected instanceof ViewNode) && !appWindow.isTreeCollapsed()) {
            RevealTarget node = (RevealTarget) selected;
            connection = node.getConnection();
            databaseName = node.getDatabaseName();
            collectionName = node.getName();
        }
        if (!ConnectionValidator.isConnectionComplete(connection, databaseName, collectionName)) {
            appWindow.getLayoutManager().getNotifier().showNotice(origin);
            return;
        }
        // When the connection finds a command factory for this database and name, the target opens
        // as a view tab in the main folder; with no factory it opens as a collection tab.
        ServerCommandFactory f = connection.findCommandFactory(databaseName, collectionName);
        if (null != f) {
            CollectionViewOpener.openView(appWindow, new ActionTarget(connection, databaseName), f);
        } else {
            CollectionViewOpener.openCollectionTab(appWindow, new ConnectionGroup(connection, databaseName, collectionName, null), origin);
        }
    }

    /**
     * Returns null when the feature is not allowed. Otherwise it returns either an existing
     * matching tab or a new one, so a caller may get back a tab it did not create.
     */
    public static CollectionTab openCollectionTab(AppWindow appWindow, ConnectionGroup connectionGroup, String origin) {
        MongoServerConnection connection = connectionGroup.getConnection();
        String database = connectionGroup.getDatabaseName();
        String collection = connectionGroup.getCollectionName();
        CollectionTab newTab;
        Pair<TabItem, CollectionTab> pair;
        CollectionTab collectionTab;
        if (!PermissionChecker.checkFeature(AppWindow.getShell(), Feature.COLLECTION_TAB)) {
            return null;
        }
        TelemetryReporter.INSTANCE.logOpenedCollectionView(origin);
        // With its flag on, the global AI helper origin always gets a fresh tab: no open tab is
        // reused and no initial page is loaded.
        if (FeatureFlag.AI_HELPER_GLOBAL.isEnabled() && "GLOBAL_AI_HELPER".equals(origin)) {
            return TabCreator.createCollectionTab(appWindow.getTabFolder(), database, collection, connection);
        }
        // Reuse happens only while isAiDisabled is false. The matching tab is selected in its own
        // folder, which need not be the main window's, its shell is raised, and it is returned
        // without reloading.
        if (!AiSettingsChecker.getInstance().isAiDisabled() && (pair = TabCreator.findTab(AppWindow.getShell(), CollectionTab.class, new ConnectionGroup(connection, database, collection, null))) != null) {
            pair.getFirst().getFolder().setSelection(pair.getFirst());
            SwtUtils.bringToFront(pair.getSecond().getShell());
            return pair.getSecond();
        }
        newTab = TabCreator.createCollectionTab(appWindow.getTabFolder(), database, collection, connection);
        int pageSize = CollectionViewOpener.defaultPageSize(connection);
        collectionTab = newTab;
        // The first page is loaded from offset 0 only while isAiEnabled is true; otherwise no page
        // is loaded here, but the tab is still returned.
        CollectionViewOpener.runIfEnabled(() -> newTab.loadPage(pageSize, 0, false));
        return collectionTab;
    }

    /**
     * Always creates a new tab, with no search for an open one and no page load, and gives null
     * only when the feature is not allowed.
     */
    public static CollectionTab openCollectionFromRequest(AppWindow appWindow, SearchQuery collectionRef) {
        if (!PermissionChecker.checkFeature(AppWindow.getShell(), Feature.COLLECTION_TAB)) {
            return null;
        }
        TelemetryReporter.INSTANCE.logOpenedCollectionView();
        CollectionTab newTab = TabCreator.createCollectionTab(appWindow.getTabFolder(), collectionRef.getDatabase(), collectionRef.getCollection(), collectionRef.getConnection());
        // Only a FindQuery carries query settings. Any other SearchQuery opens with the tab's
        // defaults and no page load.
        if (collectionRef instanceof FindQuery) {
            FindQuery findQuery = (FindQuery)collectionRef;
            newTab.setFilter(findQuery.getFilter());
            // A missing projection or sort becomes the JSON of an empty Document, "{}", so the tab
            // always receives a string rather than null.
            newTab.setProjection(null != findQuery.getProjection() ? findQuery.getProjection().toJson() : new Document().toJson());
            newTab.setMaxLimit(findQuery.getLimit());
            newTab.setSort(null != findQuery.getSort() ? findQuery.getSort().toJson() : new Document().toJson());
            newTab.setSkip(findQuery.getSkip());
            newTab.setShowRaw(findQuery.isShowRaw());
            // A collation is applied only when the query has one; otherwise the tab keeps the
            // collation it started with.
            if (null != findQuery.getCollation()) {
                newTab.setCollation(findQuery.getCollation());
            }
        }
        return newTab;
    }

    /**
     * Opens the view in the main window's tab folder, whereas openViewIn accepts any folder.
     */
    public static ViewTab openView(AppWindow appWindow, ActionTarget actionTarget, ServerCommandFactory factory) {
        return CollectionViewOpener.openViewIn(appWindow, appWindow.getTabFolder(), actionTarget, factory);
    }

    public static ViewTab openViewIn(AppWindow appWindow, TabFolderManager tabFolder, ActionTarget actionTarget, ServerCommandFactory factory) {
        // Both open paths pass USER_REQUEST, which decides below whether a reused view tab is
        // refreshed.
        return CollectionViewOpener.openViewTab(new ViewReportRequest(appWindow, tabFolder, actionTarget.database(), factory, actionTarget.getConnection()), OpenOrigin.USER_REQUEST);
    }

    /**
     * The isAiEnabled flag is read once, before the permission check. That single value drives
     * both the refresh decision for a reused tab and the first page load of a new one.
     */
    static ViewTab openViewTab(ViewReportRequest request, OpenOrigin origin) {
        MongoServerConnection connection = request.getConnection();
        boolean isAiEnabled = AiSettingsChecker.getInstance().isAiEnabled();
        if (!PermissionChecker.checkFeature(AppWindow.getShell(), Feature.COLLECTION_TAB)) {
            return null;
        }
        TelemetryReporter.INSTANCE.logOpenedViewView();
        if (!AiSettingsChecker.getInstance().isAiDisabled()) {
            // The lookup uses the view name from the request's view info, together with the
            // request's connection and database.
            Pair<TabItem, ViewTab> viewPair = TabCreator.findTab(AppWindow.getShell(), ViewTab.class, new ConnectionGroup(connection, request.database(), request.getViewInfo().name, null));
            if (viewPair != null) {
                viewPair.getFirst().getFolder().setSelection(viewPair.getFirst());
                SwtUtils.bringToFront(viewPair.getSecond().getShell());
                // OpenOrigin decides whether to refresh the found tab, based on the AI flag and on
                // whether that tab already holds a view.
                if (origin.refreshesExistingTab(isAiEnabled, viewPair.getSecond().getView() != null)) {
                    viewPair.getSecond().refresh();
                }
                return viewPair.getSecond();
            }
        }
        ViewTab newViewTab = TabOpener.openDocumentTab(request);
        if (isAiEnabled) {
            int pageSize = CollectionViewOpener.defaultPageSize(connection);
            // Unlike the collection paths, this calls loadPage directly, but it is gated by the
            // same flag, read once at the top.
            newViewTab.loadPage(pageSize, 0, false);
        }
        return newViewTab;
    }

    /**
     * Lets the user choose the first page size. The dialog starts from the default page size and
     * checks each input with validateDocCount. Cancelling, or input that parseDocCount cannot turn
     * into a number, gives null, and telemetry is logged only after a size is accepted. No open
     * tab is reused.
     */
    public static CollectionTab openCollectionWithPageSize(AppWindow appWindow, ConnectionGroup connectionGroup) {
        if (!PermissionChecker.checkFeature(AppWindow.getShell(), Feature.COLLECTION_TAB)) {
            return null;
        }
        MongoServerConnection connection = connectionGroup.getConnection();
        int defaultColPageSize = CollectionViewOpener.defaultPageSize(connection);
        InputDialog dialog = new InputDialog(AppWindow.getShell(), "Collection View Page Size", "Initial Page Size:", String.valueOf(defaultColPageSize), DocCountValidator::validateDocCount);
        if (dialog.open() != Window.OK) {
            return null;
        }
        OptionalInt sizeOption = DocCountValidator.parseDocCount(dialog.getValue());
        if (sizeOption.isEmpty()) {
            return null;
        }
        int chosenPageSize = sizeOption.getAsInt();
        TelemetryReporter.INSTANCE.logOpenedCollectionViewCustomPageSize();
        CollectionTab newTab = TabCreator.createCollectionTab(appWindow.getTabFolder(), connectionGroup.getDatabaseName(), connectionGroup.getCollectionName(), connection);
        // The size is set on the tab even when the flag below skips the load, so the tab keeps the
        // chosen size.
        newTab.setPageSize(chosenPageSize);
        CollectionViewOpener.runIfEnabled(() -> newTab.loadPage(chosenPageSize, 0, false));
        return newTab;
    }

    /**
     * Opens a new collection tab filtered to one document by _id; no open tab is reused.
     */
    public static CollectionTab openReferenceView(AppWindow appWindow, ConnectionGroup connectionGroup, Object referenceId) {
        if (!PermissionChecker.checkFeature(AppWindow.getShell(), Feature.COLLECTION_TAB)) {
            return null;
        }
        TelemetryReporter.INSTANCE.logOpenedReferenceView();
        CollectionTab newTab = TabCreator.createCollectionTab(appWindow.getTabFolder(), connectionGroup.getDatabaseName(), connectionGroup.getCollectionName(), connectionGroup.getConnection());
        // For an id whose JSON form from MongoConverter is 42, the filter reads "{ _id: 42 }".
        newTab.setFilter("{ _id: " + MongoConverter.toJson(referenceId) + " }");
        // This path goes through onPageChanged rather than loadPage, but under the same flag as
        // the other loads.
        CollectionViewOpener.runIfEnabled(() -> newTab.onPageChanged(1, 0));
        return newTab;
    }

    /**
     * Counterpart of openCollectionWithPageSize for views, with the same dialog, validation and
     * null returns. It always opens a new tab through TabOpener, unlike openViewTab, which may
     * reuse one.
     */
    public static ViewTab openViewWithPageSize(AppWindow appWindow, ActionTarget actionTarget, ServerCommandFactory factory) {
        MongoServerConnection connection = actionTarget.getConnection();
        String database = actionTarget.database();
        if (!PermissionChecker.checkFeature(AppWindow.getShell(), Feature.COLLECTION_TAB)) {
            return null;
        }
        int defaultViewPageSize = CollectionViewOpener.defaultPageSize(connection);
        InputDialog dialog = new InputDialog(AppWindow.getShell(), "View Tab Page Size", "Initial Page Size:", String.valueOf(defaultViewPageSize), DocCountValidator::validateDocCount);
        if (dialog.open() != Window.OK) {
            return null;
        }
        OptionalInt viewSizeOption = DocCountValidator.parseDocCount(dialog.getValue());
        if (viewSizeOption.isEmpty()) {
            return null;
        }
        int viewPageSize = viewSizeOption.getAsInt();
        TelemetryReporter.INSTANCE.logOpenedViewView();
        ViewTab newViewTab = TabOpener.openDocumentTab(new ViewReportRequest(appWindow, appWindow.getTabFolder(), database, factory, connection));
        newViewTab.setPageSize(viewPageSize);
        CollectionViewOpener.runIfEnabled(() -> newViewTab.loadPage(viewPageSize, 0, false));
        return newViewTab;
    }

    /**
     * Runs the task at once, on the calling thread, only when isAiEnabled is true; otherwise the
     * task is dropped.
     */
    private static void runIfEnabled(Runnable task) {
        if (AiSettingsChecker.getInstance().isAiEnabled()) {
            task.run();
        }
    }

    /**
     * Connections have no page size of their own: the page size of the settings applies.
     */
    private static int defaultPageSize(MongoServerConnection connection) {
        return AiSettingsChecker.getInstance().getDefaultPageSize();
    }
}
