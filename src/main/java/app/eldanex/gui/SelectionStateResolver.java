package app.eldanex.gui;

import java.util.List;

import t3.utils.connlist.IndexGroupNode;
import t3.utils.connlist.IndexNode;

/**
 * Builds the ConnectionOptions action state from a Selection.
 */
public final class SelectionStateResolver {

    /**
     * Builds the action state for selections of IndexNode items.
     * 
     * @param selection
     * 		The current active selection.
     * 
     * @return
     * 		The action models for the current selection.
     */
    public ConnectionOptions buildStateForList(Selection selection) {
        ConnectionOptions actionState = new ConnectionOptions();
        List<IndexNode> selectedIndexNodes = selection.filterByType(IndexNode.class);
        // With no IndexNode in the selection every flag keeps its default from the fresh
        // ConnectionOptions, so callers always get a non-null object.
        if (selectedIndexNodes.isEmpty()) {
            return actionState;
        }

        // The summary is computed once so both apply steps read the same flags; applyActions
        // relies on it for the single-index checks.
        SelectionState summary = createSummary(selection, selectedIndexNodes);

        applyVisibility(actionState, summary);
        applyActions(actionState, summary);
        return actionState;
    }

    /**
     * Builds a ConnectionOptions for a selection of IndexGroupNode items.
     *
     * @param selection the current tree selection
     * @param indexes the index collection whose flags are checked
     * @return a populated ConnectionOptions value object
     */
    public ConnectionOptions buildStateForSelection(Selection selection, IndexCollection indexes) {
        ConnectionOptions actionState = new ConnectionOptions();
        if (selection.isEmpty()) {
            return actionState;
        }

        boolean single = selection.hasSingleConnection();
        boolean visible = selection.allOfType(IndexGroupNode.class);
        // True only when exactly one item is selected, it is an IndexGroupNode, and no group in it
        // has a flagged connection.
        boolean visibleAndSingle = allVisible(selection.filterByType(IndexGroupNode.class)) && visible && selection.size() == 1;

        boolean isSimpleSelection = isSimpleSelection(indexes);

        // The task scheduler needs one connection and only group nodes, but allows several groups,
        // unlike the two flags below.
        actionState.showTaskScheduler = single && visible;

        actionState.showCompareCollections = visibleAndSingle && isSimpleSelection;

        actionState.showDiscover = visibleAndSingle && single;

        return actionState;
    }

    /**
     * Scans the filtered selection and produces a summary.
     *
     * @param selection the original selection (used for type checks)
     * @param indexNodes the filtered list of index nodes
     * @return aggregated flags in a SelectionState value object
     */
    private static SelectionState createSummary(Selection selection, List<IndexNode> indexNodes) {
        var singleType = selection.allOfType(IndexNode.class);
        // Editing needs both one connection and a selection holding nothing but index nodes; a
        // mixed selection is never mutable.
        var mutable = selection.hasSingleConnection() && singleType;
        // The third flag marks a single editable index; applyActions needs it before it reads
        // getSingleIndex.
        return new SelectionState(indexNodes, mutable, mutable && indexNodes.size() == 1, 
                !ConnectionSelectionChecks.anyFlaggedConnection(indexNodes),
                !ConnectionSelectionChecks.anyRemoteConnection(indexNodes) && singleType, 
                anyRestricted(indexNodes));
    }

    /**
     * Maps flags from the summary into the ConnectionOptions.
     */
    private static void applyVisibility(ConnectionOptions actionState, SelectionState summary) {
        // The three document/rebuild actions share one flag, so they always show or hide together.
        actionState.showDocumentAction = actionState.showRebuildAction = actionState.showIndexDocAction = summary.isEditable();
        actionState.showDocumentManager = summary.isAvailable();
        actionState.showIndexHint = summary.isAvailable() && !summary.hasIdIndex();
        // Review needs at least two index nodes; one selected index never shows it.
        actionState.showReview = summary.getIndexNodes().size() > 1;
    }

    /**
     * Maps the flags that depend on the single selected index into the ConnectionOptions.
     */
    private static void applyActions(ConnectionOptions actionState, SelectionState summary) {
        // The isSingle test comes first so getSingleIndex is only called when exactly one index is
        // selected.
        actionState.mutableExtended = summary.isSingle() && summary.isEditable() && !summary.getSingleIndex().isIdIndex();
        actionState.ocultable = summary.isSingle() && summary.canHide() && !summary.getSingleIndex().isHidden();
        actionState.unique = summary.isSingle() && summary.canMakeUnique() && !summary.hasIdIndex();
    }

    private static boolean anyRestricted(List<IndexNode> indexNodes) {
        return indexNodes.stream().anyMatch(IndexNode::isIdIndex);
    }

    private static boolean allVisible(List<IndexGroupNode> idx) {
        return idx.stream().noneMatch(ConnectionSelectionChecks::hasFlaggedConnection);
    }

    /**
     * Pasting into an index folder needs copied indexes and nothing else in the copy history.
     */
    private static boolean isSimpleSelection(IndexCollection idx) {
        return idx.hasIndexes() && !idx.hasCollections() && !idx.hasViews() && !idx.hasDatabases() && !idx.hasBuckets() && !idx.hasSystemCollections();
    }
}
