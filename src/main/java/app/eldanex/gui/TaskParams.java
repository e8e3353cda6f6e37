package app.eldanex.gui;

import java.util.List;
import java.util.UUID;

import org.apache.commons.math3.util.Pair;

import app.utils.DifferenceLists;
import app.utils.connman.MongoServerConnection;
import t3.utils.swt.tabs.DTabFolder;

/**
 * What a task tab is opened for: the window, the connection, database and collection chosen in
 * the tree or the active tab (all null without a choice), and the tab folder it opens in.
 */
final class TaskParams {

    private final AppWindow appWindow;
    private final MongoServerConnection connection;
    private final String database;
    private final String collection;
    private final DTabFolder folder;

    private TaskParams(AppWindow appWindow, MongoServerConnection connection, String database, String collection,
            DTabFolder folder) {
        this.appWindow = appWindow;
        this.connection = connection;
        this.database = database;
        this.collection = collection;
        this.folder = folder;
    }

    /**
     * Values are read from data once here; later changes to data are not seen.
     */
    static TaskParams create(AppWindow appWindow, DifferenceLists data, DTabFolder folder) {
        // Without data, only the window and folder are set; connection, database and collection
        // stay null.
        return data == null ? new TaskParams(appWindow, null, null, null, folder)
                : new TaskParams(appWindow, data.connection, data.databaseName, data.collectionName, folder);
    }

    AppWindow getAppWindow() {
        return appWindow;
    }

    MongoServerConnection getConnection() {
        return connection;
    }

    UUID getConnectionId() {
        // Null when no connection was chosen.
        return connection == null ? null : connection.getId();
    }

    String database() {
        return database;
    }

    String collection() {
        return collection;
    }

    DTabFolder getFolder() {
        return folder;
    }

    /** The database an import goes into (a BSON folder import is named after it). */
    String getTargetName() {
        // Empty instead of null, so callers get an empty name rather than null.
        return database == null ? "" : database;
    }

    ImportRequest getImportRequest() {
        // The request carries the connection's id, which is null when there is no connection.
        return new ImportRequest(appWindow, folder, getConnectionId(), database, collection);
    }

    OpenConnectionsTreeView getTreeView() {
        // Looked up on each call, not kept.
        return appWindow.getLayoutManager().getTreeView();
    }

    /** The first selected connection in the tree with its selected database/collection pairs; null without one. */
    @SuppressWarnings("unchecked")
    Pair<MongoServerConnection, List<Pair<String, String>>> getSourcePair() {
        // Read from the tree at call time, so it follows the current selection rather than the one
        // at creation.
        return getTreeView().getSelectionPair();
    }
}
