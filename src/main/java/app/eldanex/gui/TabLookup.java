/*
 * Searches the tabs of every open tab folder, skipping folders that are null or disposed. Some
 * methods find tabs of a given type, tabs on the same connection and database, or an index manager
 * tab for one collection; most of these give null once the main shell is disposed. Connections are
 * compared by equal settings in one place and by the settings' id in another. pageOf picks, by a
 * fixed priority, the docs panel a folder should act on.
 */
package app.eldanex.gui;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.math3.util.Pair;
import org.pmw.tinylog.Logger;

import t3.eldanex.gui.query.AggregationEditor;
import app.utils.docsview.ActionHandler;
import t3.eldanex.gui.tabs.AbstractDocumentTab;
import t3.eldanex.gui.querybuilder.ActivatableWidget;
import t3.eldanex.gui.index.IndexManagerTab;
import app.utils.connman.MongoServerConnection;
import app.utils.docsview.DocsPanel;
import t3.utils.swt.tabs.ConnectionInfo;
import t3.utils.swt.tabs.TabContent;
import t3.utils.swt.tabs.TabItem;

final class TabLookup {

    private TabLookup() {
    }

    /**
     * Yields each tab's control, not the TabItem. allOpenItems below yields the items themselves
     * and tests folders with AppWindow.isNullOrDisposed.
     */
    static Stream<TabContent> allItems() {
        return t3.utils.swt.tabs.TabFolderManager.openTabFolders().stream()
                .filter(tabFolder -> null != tabFolder && !tabFolder.isDisposed())
                .flatMap(tabFolder -> Arrays.stream(tabFolder.getTabItems()))
                .map(TabItem::getTabControl);
    }

    /**
     * Each match is cast to ConnectionInfo, so the given type's instances must implement it, or a
     * ClassCastException is thrown.
     */
    static <T> Stream<T> findMatching(Class<T> type, ActionTarget actionTarget) {
        return TabLookup.allItems()
                .filter(type::isInstance)
                .map(type::cast)
                .filter(t -> TabLookup.matchesConnection((ConnectionInfo)t, actionTarget));
    }

    /**
     * Gives false if either side lacks a connection or settings. Otherwise the settings must be
     * equal and the database names equal through Objects.equals, so two null database names match.
     */
    static boolean matchesConnection(t3.utils.swt.tabs.ConnectionInfo connectionInfo, ActionTarget actionTarget) {
        if (null == connectionInfo.getConnection() || null == connectionInfo.getConnection().getSettings()) {
            return false;
        }
        if (null == actionTarget.getConnection() || null == actionTarget.getConnection().getSettings()) {
            return false;
        }
        return actionTarget.getConnection().getSettings().equals(connectionInfo.getConnection().getSettings()) &&
                Objects.equals(actionTarget.database(), connectionInfo.getDatabaseName());
    }

    /**
     * Gives null when the main shell is disposed; otherwise a possibly empty list of Pair(tabItem,
     * content), in folder order.
     */
    static List itemsOfType(Class type) {
        return AppWindow.getShell().isDisposed() ? null : TabLookup.allOpenItems()
                .filter(tabItem -> type.isInstance(tabItem.getTabControl()))
                .map(tabItem -> new Pair(tabItem, (TabContent)type.cast(tabItem.getTabControl())))
                .collect(Collectors.toList());
    }

    static Pair findPairOfType(Class type) {
        TabItem t = TabLookup.findFirstMatching((Function<TabItem, Boolean>) tab -> type.isInstance(tab.getTabControl()));
        return t == null ? null : new Pair(t, (TabContent)type.cast(t.getTabControl()));
    }

    /**
     * The predicate must return a non-null Boolean, which is unboxed for the filter; the first
     * match in folder order wins.
     */
    static TabItem findFirstMatching(Function predicate) {
        return AppWindow.getShell().isDisposed() ? null : TabLookup.allOpenItems().filter(tabItem -> (Boolean)predicate.apply(tabItem))
                .findFirst().orElse(null);
    }

    /**
     * Considers only IndexManagerTab tabs, matched on connection id, database and collection.
     * Gives null when the shell is disposed, when the target connection or its settings are null,
     * or when no tab matches.
     */
    static Pair findTabByConnection(MongoServerConnection targetConnection, String targetDatabaseName, String targetCollectionName) {
        if (AppWindow.getShell().isDisposed()) {
            return null;
        }
        UUID targetId = TabLookup.connectionId(targetConnection);
        if (targetId == null) {
            return null;
        }
        return TabLookup.allOpenItems().map(item -> {
            TabContent tabContent = item.getTabControl();
            if (tabContent instanceof IndexManagerTab) {
                IndexManagerTab indexManagerTab = (IndexManagerTab)tabContent;
                return new Pair(item, indexManagerTab);
            }
            return null;
        }).filter(Objects::nonNull).filter(pair -> TabLookup.matchesTab((IndexManagerTab)pair.getSecond(), targetId,
                targetDatabaseName, targetCollectionName)).findFirst().orElse(null);
    }

    static Stream<TabItem> allOpenItems() {
        return t3.utils.swt.tabs.TabFolderManager.openTabFolders().stream()
                .filter(f -> !AppWindow.isNullOrDisposed(f))
                .flatMap(f -> Arrays.stream(f.getTabItems()));
    }

    /**
     * The caller has already rejected a null targetId, so a tab whose connection yields no id
     * never matches.
     */
    static boolean matchesTab(IndexManagerTab tab, UUID targetId, String targetDatabaseName, String targetCollectionName) {
        return Objects.equals(TabLookup.connectionId(tab.getConnection()), targetId)
                && Objects.equals(targetDatabaseName, tab.getDatabaseName())
                && Objects.equals(targetCollectionName, tab.getCollectionName());
    }

    /**
     * Gives null for a null connection, and null with a logged warning for a connection with null
     * settings.
     */
    private static UUID connectionId(MongoServerConnection connection) {
        if (null == connection) {
            return null;
        }
        if (null == connection.getSettings()) {
            Logger.warn("Encountered a Connection with a null ConnectionInfo while resolving its id");
            return null;
        }
        return connection.getSettings().getId();
    }

    /**
     * Gives null when the folder has no content.
     */
    static Class contentClass(t3.utils.swt.tabs.TabFolderManager manager) {
        TabContent content = manager.getContent();
        return content != null ? content.getClass() : null;
    }

    static Object contentOf(t3.utils.swt.tabs.TabFolderManager manager, Class type) {
        return manager.findContent(type);
    }

    /**
     * Order of preference: an active ActivatableTool, then an ActionHandler, then an
     * AbstractDocumentTab, then the active docs view of an AggregationEditor, then that of an
     * ActivatableWidget; null if none is found. An inactive ActivatableTool falls through to the
     * later checks.
     */
    static DocsPanel pageOf(t3.utils.swt.tabs.TabFolderManager manager) {
        ActivatableTool activatable = (ActivatableTool)TabLookup.contentOf(manager, ActivatableTool.class);
        if (activatable != null && activatable.isActive()) {
            return activatable;
        }
        DocsPanel viewPage = TabLookup.findViewPage(manager);
        if (viewPage != null) {
            return viewPage;
        }
        return TabLookup.findPageOfKind(manager);
    }

    private static DocsPanel findViewPage(t3.utils.swt.tabs.TabFolderManager manager) {
        // A document view (ActionHandler) is preferred over AbstractDocumentTab when both are present.
        ActionHandler dv = (ActionHandler)TabLookup.contentOf(manager, ActionHandler.class);
        if (dv != null) {
            return dv;
        }
        return (AbstractDocumentTab)TabLookup.contentOf(manager, AbstractDocumentTab.class);
    }

    private static DocsPanel findPageOfKind(t3.utils.swt.tabs.TabFolderManager manager) {
        AggregationEditor ae = (AggregationEditor)TabLookup.contentOf(manager, AggregationEditor.class);
        if (ae != null) {
            return ae.getActiveDocsView();
        }
        ActivatableWidget qbe = (ActivatableWidget)TabLookup.contentOf(manager, ActivatableWidget.class);
        return qbe != null ? qbe.getActiveDocsView() : null;
    }

    /**
     * Collects the TabItems themselves, not their controls, whose control implements
     * ConnectionInfo, from folders that are non-null and not disposed.
     */
    static List listConnectionItems() {
        return t3.utils.swt.tabs.TabFolderManager.openTabFolders().stream()
                .filter(t -> null != t && !t.isDisposed())
                .flatMap(tabItems -> Arrays.stream(tabItems.getTabItems()))
                .filter(tabItem -> tabItem.getTabControl() instanceof ConnectionInfo)
                .collect(Collectors.toList());
    }
}
