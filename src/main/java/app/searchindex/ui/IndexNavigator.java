/*
 * Routes tree selections to a SearchIndexTab for a collection. openIfSearchNode resolves the
 * collection from a group node or an index item and passes it to openIndexEditor. That method
 * rejects collections that are unavailable or lack a connection, then scans every open tab folder
 * for a tab matching connection id, database and collection name. A match is selected, brought to
 * front and refreshed; otherwise a closeable tab is created in the active folder.
 */
package app.searchindex.ui;

import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;

import app.eldanex.gui.AppWindow;
import t3.utils.connlist.CollectionNode;
import app.utils.connman.MongoServerConnection;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.tabs.DTabFolder;
import t3.utils.swt.tabs.TabFolderManager;
import t3.utils.swt.tabs.TabContent;
import t3.utils.swt.tabs.TabItem;

/**
 * Navigation between the tree (which routes clicks here) and the
 * SearchIndex detail view (which opens as an independent tab, not a dialog).
 */
public final class IndexNavigator {

    private IndexNavigator() {
    }

    /**
     * Returns true whenever the selection is a group or index node, even if openIndexEditor then
     * opens nothing.
     */
    public static boolean openIfSearchNode(Object selectedNode) {
        CollectionNode collection = findTarget(selectedNode);
        if (collection == null) {
            return false;
        }
        openIndexEditor(collection);
        return true;
    }

    private static CollectionNode findTarget(Object selectedNode) {
        if (selectedNode instanceof IndexGroupNode) {
            return ((IndexGroupNode) selectedNode).getTarget();
        }
        if (selectedNode instanceof ItemWrapper) {
            // An index item resolves its collection through its owning group node.
            return ((ItemWrapper) selectedNode).getOwner().getTarget();
        }
        return null;
    }

    /**
     * Opens the SearchIndex detail view as an independent tab, or focuses the
     * tab already open for the same connection and namespace.
     */
    public static Optional<SearchIndexTab> openIndexEditor(CollectionNode collection) {
        // Returns empty for a null or unavailable collection or one without a connection, so later
        // steps can use the connection safely.
        if (!isLoadable(collection)) {
            return Optional.empty();
        }

        MongoServerConnection connection = collection.getConnection();
        String databaseName = collection.getDatabaseName();
        String collectionName = collection.getName();
        Optional<TabItem> existing = findExistingEditor(connection, databaseName, collectionName);
        if (existing.isPresent()) {
            return focusExistingEditor(existing.get());
        }

        // A new tab goes into the currently active folder and is titled with the collection name
        // only.
        TabFolderManager folder = AppWindow.getInstance().getTabFolder();
        DTabFolder tabFolder = folder.getActiveFolder();
        TabItem tabItem = folder.createTab(tabFolder);
        tabItem.setShowClose(true);
        tabItem.setText("Search Indexes - " + collectionName);

        // The content is created with the folder as parent and then attached to the tab before it
        // is shown.
        SearchIndexTab content = SearchIndexTab.create(tabFolder, connection, databaseName, collectionName);
        tabItem.setControl(content);
        folder.showTab(tabItem);
        return Optional.of(content);
    }

    private static Optional<SearchIndexTab> focusExistingEditor(TabItem tabItem) {
        // Selects the tab in its own folder, brings its shell to front and refreshes the content
        // so reopening shows current indexes.
        tabItem.getFolder().setSelection(tabItem);
        TabContent content = tabItem.getTabControl();

        if (content instanceof SearchIndexTab) {
            SearchIndexTab tab = (SearchIndexTab) content;
            SwtUtils.bringToFront(tab.getShell());
            tab.refresh();
            return Optional.of(tab);
        }

        return Optional.empty();
    }

    private static boolean isLoadable(CollectionNode collection) {
        if (collection == null) return false;

        if (collection.isUnavailable()) {
            return false;
        }
        return collection.getConnection() != null;
    }

    private static Optional<TabItem> findExistingEditor(
            MongoServerConnection connection, String databaseName, String collectionName) {

        // Skips disposed folders and returns the first matching tab in folder and tab order.
        return TabFolderManager
                .openTabFolders()
                .stream()
                .filter(f -> !AppWindow.isNullOrDisposed(f))
                .flatMap(f -> Arrays.stream(f.getTabItems()))
                .filter(t -> {
                    TabContent content = t.getTabControl();
                    return content instanceof SearchIndexTab
                            && matchesEditor((SearchIndexTab) content, connection, databaseName, collectionName);
                })
                .findFirst();
    }

    /**
     * Connections match by id, not by object, so a tab opened through another connection object
     * with the same id still matches; a tab with a null connection never matches. The connection
     * argument must be non-null.
     */
    static boolean matchesEditor(
            SearchIndexTab editor, MongoServerConnection connection, String databaseName, String collectionName) {
        boolean matchingContext =
                editor.getConnection() != null
                        && Objects.equals(editor.getConnection().getId(), connection.getId());

        boolean matchingDatabase =
                Objects.equals(editor.getDatabase(), databaseName);

        boolean matchingCollection =
                Objects.equals(editor.getCollection(), collectionName);

        return matchingContext && matchingDatabase && matchingCollection;
    }
}
