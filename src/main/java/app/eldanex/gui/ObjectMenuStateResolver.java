/*
 * Computes the ConnectionOptions flag set that drives menu enablement for the current selection in
 * the open-connections tree. resolveMenuState dispatches on the first selected node's type to a
 * state builder obtained from the ServiceLocator. It passes a Selection built from all selected
 * data and, for several node kinds, the tree view's history. Checks run in a fixed order, direct
 * type tests, then a table of NodeMenuState handlers, then a second instanceof chain, and the
 * first non-null result wins. computeSelectionState is a separate, lighter computation based on
 * selection count and connection presence.
 */
package app.eldanex.gui;

import java.util.List;

import app.utils.connman.MongoServerConnection;
import t3.utils.connlist.CollectionNode;
import t3.utils.connlist.ColorableItem;
import t3.utils.connlist.UserNode;
import t3.utils.connlist.ConnectionTreeNode;
import t3.utils.connlist.DatabaseNode;
import t3.utils.connlist.IndexNode;
import t3.utils.connlist.InfoLabelItem;
import t3.utils.connlist.LazyLoader;
import t3.utils.connlist.NodeLabelItem;
import t3.utils.connlist.ProcedureNode;
import t3.utils.connlist.ViewNode;
import t3.utils.connlist.folders.BucketsNode;
import t3.utils.connlist.folders.UsersNode;
import t3.utils.connlist.folders.RolesNode;
import t3.utils.connlist.folders.FunctionsNode;
import t3.utils.connlist.folders.SystemCollectionsNode;
import t3.utils.connlist.folders.TablesNode;
import t3.utils.connlist.folders.ViewsNode;

final class ObjectMenuStateResolver {
    /**
     * Tree view that supplies the selection and the history passed to several state builders.
     */
    private final OpenConnectionsTreeView context;
    /**
     * Source of the state builders for each node kind.
     */
    private final ServiceLocator resolver;

    ObjectMenuStateResolver(OpenConnectionsTreeView context, ServiceLocator resolver) {
        this.context = context;
        this.resolver = resolver;
    }

    /// Determines the connection options for the selected tree item.
    ///
    /// This method checks the first selected item in the tree and returns
    /// the appropriate `ConnectionOptions` for that item type, such as `ConnectionTreeNode`,
    /// `DatabaseNode`, `IndexNode`, etc.
    ///
    /// @return The `ConnectionOptions` for the selected tree item, or a default `ConnectionOptions` instance if no item type matches.
    ConnectionOptions resolveMenuState() {
        // Returned unchanged only when no branch below produces a state.
        ConnectionOptions options = new ConnectionOptions();
        Object firstSelected = context.getFirstSelected();
        // All selected data goes into the Selection, but only the first selected item picks the
        // builder, so a mixed selection is judged by its first item's type.
        Selection selection = Selection.of(context.getSelectedData());
        if (firstSelected instanceof ConnectionTreeNode) 
            return resolver.getConnectionStates().computeState(selection, context.history);
        if (firstSelected instanceof DatabaseNode) 
            return resolver.getDatabaseStates().buildValueState(selection, context.history);
        // Index state is built from the selection alone, without history.
        if (firstSelected instanceof IndexNode)
            return resolver.getIndexStates().buildStateForList(selection);
        if (firstSelected instanceof LazyLoader) 
            return resolver.getConnectionStates().createFeatureState(selection);

        // The handler table is tried first, then the instanceof chain; the first non-null state
        // wins.
        ConnectionOptions stateForObject = findStateForObject(firstSelected, selection);
        if (stateForObject != null) 
            return stateForObject;

        ConnectionOptions stateForDB = findDatabaseStateForObject(firstSelected, selection);
        if (stateForDB != null) 
            return stateForDB;

        return options;
    }

    /**
     * Walks the handlers in list order and returns the first non-null result of resolve, or null
     * when none yields one; the raw list is cast to List<NodeMenuState> unchecked.
     */
    private ConnectionOptions checkHandlers(Object node, List list) {
        for (NodeMenuState handler : (List<NodeMenuState>) list) {
            ConnectionOptions choices = handler.resolve(node);
            if (choices != null) 
                return choices;
        }
        return null;
    }

    private ConnectionOptions findStateForObject(Object node, Selection sel) {
        // A new immutable list is built on each call, and list order is precedence; the lambdas
        // capture sel, so no builder runs while the list is being built.
        List<NodeMenuState> list = List.of(
            new NodeMenuState(SystemCollectionsNode.class, () -> resolver.getCollectionFolderStates().forImportTab(sel, context.history)),
            new NodeMenuState(TablesNode.class, () -> resolver.getCollectionFolderStates().forStandardTab(sel, context.history)),
            new NodeMenuState(BucketsNode.class, () -> resolver.getCollectionFolderStates().forQueryTab(sel, context.history)),
            new NodeMenuState(ViewsNode.class, () -> resolver.getCollectionFolderStates().forTableTab(sel, context.history)),
            new NodeMenuState(ProcedureNode.class, () -> resolver.getCollectionStates().buildImportState(sel)),
            new NodeMenuState(CollectionNode.class, () -> resolver.getCollectionStates().buildCollectionState(sel, context.history)),
            new NodeMenuState(InfoLabelItem.class, () -> resolver.getCollectionStates().buildEditState(sel, context.history)),
            new NodeMenuState(ViewNode.class, () -> resolver.getCollectionStates().buildDocumentState(sel))
        );
        return checkHandlers(node, list);
    }

    private ConnectionOptions findDatabaseStateForObject(Object node, Selection sel) {
        if (node instanceof FunctionsNode) 
            return resolver.getOtherNodeStates().flagsForDatabase(sel);
        // ProcedureNode also appears in the handler table, which is consulted first, so this
        // branch applies to a ProcedureNode only when that handler yields null.
        if (node instanceof ProcedureNode)
            return resolver.getOtherNodeStates().flagsForCollection(sel);
        if (node instanceof UsersNode)
            return resolver.getOtherNodeStates().flagsForView(sel);
        if (node instanceof UserNode)
            return resolver.getOtherNodeStates().flagsForIndex(sel);
        if (node instanceof RolesNode)
            return resolver.getOtherNodeStates().flagsForStream(sel);
        if (node instanceof NodeLabelItem)
            return resolver.getOtherNodeStates().flagsForDocument(sel);
        return null;
    }

    /**
     * Lighter state based on how many items are selected and whether any of them is tied to a
     * server connection.
     */
    ConnectionOptions computeSelectionState() {
        ConnectionOptions options = new ConnectionOptions();
        Object[] selected = context.getSelectedData();
        if (selected == null || selected.length == 0) {
            return options;
        }
        MongoServerConnection connection = null;
        // When several ColorableItems are selected, the connection of the last one is kept; it is
        // used only for the null check below.
        for (Object item : selected) {
            if (item instanceof ColorableItem ci) {
                connection = ci.getConnection();
            }
        }
        if (connection == null) {
            return options;
        }
        // Example: one selected item with a connection sets option21 and option07 to true, while
        // two such items set both to false.
        boolean isSingle = selected.length == 1;
        options.option21 = isSingle;
        // option19 is never set in this method, so option13 depends on that field's initial value
        // in a new ConnectionOptions and on whether the history is ready.
        options.option13 = !options.option19 && context.history.isReady();
        options.option07 = isSingle;
        return options;
    }
}
