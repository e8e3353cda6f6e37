/*
 * Static predicates over connection-tree items, where an item with no connection never matches,
 * plus list forms that apply them with stream anyMatch or allMatch.
 */
package app.eldanex.gui;

import java.util.List;

import app.session.AccessManager;
import t3.utils.connlist.ColorableItem;

public class ConnectionSelectionChecks {
    /**
     * True only when the item has a connection whose settings are marked read-only.
     */
    static public boolean hasFlaggedConnection(final ColorableItem info) {
        if (null != info.getConnection()) {
            return info.getConnection().getSettings().isReadOnly();
        }
        return false;
    }

    static public boolean anyFlaggedConnection(final List<? extends ColorableItem> items) {
        return items.stream().anyMatch(ConnectionSelectionChecks::hasFlaggedConnection);
    }

    /**
     * Remote means a network connection that is also not local; both tests read the same settings
     * object.
     */
    static public boolean isRemoteConnection(final ColorableItem info) {
        if (null != info.getConnection()) {
            final app.utils.connman.MongoServerConnection conn = info.getConnection();
            return app.utils.connman.ConnectionUtils.isNetworkConnection(conn.getSettings())
                    && !app.utils.connman.ConnectionUtils.isLocalConnection(conn.getSettings());
        }
        return false;

    }

    static public boolean anyRemoteConnection(final List<? extends ColorableItem> items) {
        return items.stream().anyMatch(ConnectionSelectionChecks::isRemoteConnection);
    }

    static public boolean isLocalConnectionItem(final ColorableItem info) {
        if (null != info.getConnection()) {
            return app.utils.connman.ConnectionUtils.isLocalConnection(info.getConnection().getSettings());
        } else {
            return false;
        }
    }

    /**
     * An empty list yields false, because allMatch alone returns true when there are no elements.
     */
    static public boolean allLocalConnections(final List<? extends ColorableItem> items) {
        return !items.isEmpty() && items.stream().allMatch(ConnectionSelectionChecks::isLocalConnectionItem);
    }

    /**
     * Enabled only when both flags hold and no data source in the access manager's cached
     * connection tree matches the settings; the cache is read on every call.
     */
    static boolean isEnabledFor(boolean uploadEnabled, boolean isEnabled, app.utils.connman.ConnectionSettings settings) {
        List<app.utils.connman.ManagedConnectionSource> entries = AccessManager.getInstance().getCachedConnectionTree().getDataSources();

        return uploadEnabled && isEnabled && entries.stream().noneMatch(x -> x.matches(settings));
    }

}
