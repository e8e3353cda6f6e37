package app.eldanex.gui;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import app.utils.connman.ConnectionSettings;
import t3.utils.connlist.ColorableItem;
import t3.utils.connlist.ConnectionTreeNode;
import t3.utils.connlist.LazyLoader;

/**
 * Creates states representing the selection state of context menu.
 */
public final class SelectionStateFactory {

    /**
     * Open, expand and browse share one flag: true only for a single LazyLoader selection.
     */
    public ConnectionOptions createFeatureState(Selection selection) {
        ConnectionOptions options = new ConnectionOptions();
        options.option03 = options.expandEnabled = options.option16 = selection.isSingleOfType(LazyLoader.class);
        return options;
    }

    /**
     * Computes the options for the given selection.
     *
     * @param selection a selection object
     * @param indexes the collection the selection is checked against
     * @return the result
     */
    public ConnectionOptions computeState(Selection selection, IndexCollection indexes) {
        ConnectionOptions options = new ConnectionOptions();

        // An empty or mixed selection returns default options.
        if (selection.isEmpty()) {
            return options;
        }

        if (!selection.allOfType(ConnectionTreeNode.class)) {
            return options;
        }

        int n = selection.size();
        boolean oneSelected = n == 1;

        Set<ConnectionSettings> settingsIntersection =
            indexes.databases.stream().
                map(entry -> entry.getConnection().getSettings()).
                collect(Collectors.toSet());
        // Only the first element decides settings-based flags. In a multi-selection the rest are
        // not checked.
        ConnectionTreeNode node = (ConnectionTreeNode) selection.items().get(0);
        ConnectionSettings settings = node.getConnection().getSettings();

        // Connection settings carry no system-namespace or virtual mark in this build: every
        // connection counts as a plain one.
        boolean nonSystemNS    = true;
        boolean connection     = true;
        // A new connection needs exactly one selected node whose settings are in none of the
        // collection's connections.
        boolean newConnection  = n == 1 && !settingsIntersection.contains(settings);
        boolean collectionMode = oneSelected && isNotDuplicate(selection, indexes) && !indexes.databases.isEmpty() && indexes.pending;
        // For example, one selected node on a non-system namespace in an active, non-empty, open
        // collection with no duplicate enables rename/delete through collectionMode.
        boolean databaseMode   = indexes.isOpen() && newConnection;

        options.option15 = collectionMode;
        options.option02 = oneSelected;
        options.showExportUri = oneSelected;
        options.option20 = connection && oneSelected;
        options.option03 = oneSelected;
        options.option10 = oneSelected;
        options.option09 = oneSelected;
        options.option16 = connection && oneSelected;
        options.option01 = nonSystemNS && oneSelected;
        // Browse is the only flag here that stays on for a multi-selection.
        options.option43 = nonSystemNS;
        options.option19 = !oneSelected;
        options.connectionRefreshable = ConnectionSelectionChecks.isEnabledFor(connection, oneSelected, settings);
        options.showPasteCollections = (nonSystemNS && collectionMode) || databaseMode;

        return options;
    }

    /**
     * Checks that no selected item's connection id is among the collection's items.
     * @return true if none of the selected items is already contained
     */
    private static boolean isNotDuplicate(Selection selection, IndexCollection indexes) {
        // Items that are not ColorableItem are skipped, so a selection with none of them counts as
        // not duplicate.
        Set<?> settings =
                indexes.databases.
                        stream().
                        map(item -> item.getConnection().getConnectionId()).
                        collect(Collectors.toSet());

        List<?> refSelectedScope = selection.items();
        return
            refSelectedScope.
                stream().
                filter(ColorableItem.class::isInstance).
                map(ColorableItem.class::cast).
                map(item -> item.getConnection().getConnectionId()).
                noneMatch(settings::contains);
    }

}
