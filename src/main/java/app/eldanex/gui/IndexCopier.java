/*
 * Copies index definitions from one or more source collections into a target collection.
 * copyIndexes checks the input, reads each source collection's index documents, checks the
 * selected indexes against the target's current index names, keeps only the selected indexes,
 * drops any that fail the partial-index check, then schedules startCopy. startCopy marks the
 * target's index manager tab as in progress and hands the sink and indexes to CommandRunner along
 * with a completion handler. finishCopy selects the target collection in the tree and reports
 * success on the tab.
 */
package app.eldanex.gui;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.math3.util.Pair;
import org.bson.Document;

import app.utils.connman.MongoServerConnection;
import t3.eldanex.gui.status.CopyPhase;
import t3.eldanex.gui.index.IndexManagerTab;
import t3.utils.swt.SwtUtils;
import t3.utils.connlist.CollectionNode;
import t3.utils.connlist.ConnectionGroup;
import t3.utils.connlist.ConnectionIdentity;
import t3.utils.connlist.ConnectionTreeNode;
import t3.utils.connlist.DatabaseNode;
import t3.utils.export.ExportIdPolicy;
import t3.utils.jobs.sink.index.IndexSink;
import t3.utils.export.task.sink.IndexValidator;
import t3.utils.gui.connection.MessageDialogs;
import t3.utils.jobs.runner.CommandRunner;

/**
 * Class responsible for copying the given indexes into a certain {@link ConnectionGroup} (collection index).
 */
final class IndexCopier {

    /**
     * Used only by finishCopy to reach the connection tree view.
     */
    private final AppWindow appWindow;

    IndexCopier(AppWindow appWindow) {
        this.appWindow = appWindow;
    }

    void copyIndexes(List<ConnectionIdentity> indexIdentities, ConnectionGroup targetCollection) {
        // A null or empty identity list, or a null target, returns without any message.
        if (isInvalidInput(indexIdentities, targetCollection)) return;

        // Null means reading failed and the error dialog has already been shown.
        Set<Document> indexDocuments = collectIndexes(indexIdentities);
        if (indexDocuments == null) return;

        // The sink is built once here: its validator runs the checks below, and the same sink is
        // later handed to the copy task.
        IndexSink sink = new IndexSink(targetCollection.getConnection(), targetCollection.getDatabaseName(), targetCollection.getCollectionName(), ExportIdPolicy.ABORT);
        IndexValidator validator = sink.getValidator();
        // showFailure is passed as the message callback; a false result stops the copy before
        // anything is scheduled.
        if (!validator.checkNoConflictingIndexes(indexIdentities, indexNames(targetCollection.getItems()), IndexCopier::showFailure)) {
            return;
        }

        // collectIndexes read every index of the source collections, so this narrows the set to
        // the selected names; an empty result is treated as the selected indexes no longer
        // existing.
        List<Document> indexes = filterExistingIndexes(indexDocuments, indexIdentities);
        if (CollectionUtils.isEmpty(indexes)) {
            showFailure("The source indexes do not exist anymore.");
            return;
        }

        // Indexes that fail the partial-index check are dropped one by one, each with its own
        // callback, and the copy still goes ahead with the rest, even if none remain.
        List<Document> validIndexes = indexes.stream()
                .filter(index -> validator.checkPartialIndexSupported(index, targetCollection, IndexCopier::showFailure))
                .collect(Collectors.toList());

        // The copy is started through SwtUtils.runAsync rather than inside this call; the
        // identities, target, sink and filtered list are captured as they are now.
        SwtUtils.runAsync(() -> startCopy(indexIdentities, targetCollection, sink, validIndexes));
    }

    /**
     * Takes a raw List because only null and emptiness are checked, not the element types.
     */
    private static boolean isInvalidInput(List indexIdentities, ConnectionGroup targetCollection) {
        return indexIdentities == null || indexIdentities.isEmpty() || targetCollection == null;
    }

    /**
     * Gathers every index document of each source collection, not just the selected ones, into one
     * set, so documents with identical content collapse into one. A closed connection or any other
     * exception shows an error dialog and returns null, which discards any indexes already read.
     */
    private Set<Document> collectIndexes(List<ConnectionIdentity> sourceIndexes) {
        Set<Document> indexes = new HashSet<>();
        try {
            for (ConnectionIdentity sourceIndex : sourceIndexes) {
                MongoServerConnection sourceConnection = sourceIndex.getConnection();
                // Throwing here sends a closed connection down the same catch path and dialog as a
                // driver failure.
                if (sourceConnection.isClosed()) {
                    throw new IllegalStateException("Source connection was closed.");
                }

                sourceConnection.getClient().getDatabase(sourceIndex.getDatabaseName())
                        .getCollection(sourceIndex.getCollectionName())
                        .listIndexes()
                        .into(indexes);
            }
            return indexes;
        } catch (Exception e) {
            MessageDialogs.showException(AppWindow.getShell(), "Failed to acquire index info.", e);
            return null;
        }
    }

    // Keeps only the source index documents whose name matches one of the selected indexes
    private static List<Document> filterExistingIndexes(Set<Document> indexDocuments, List<ConnectionIdentity> sourceIndexes) {
        return indexDocuments.stream()
                .filter(indexDoc -> sourceIndexes.stream().anyMatch(sourceIndex -> indexDoc.getString("name").equals(sourceIndex.getIndexName())))
                .toList();
    }

    // The target's index documents, as the index manager tab hands them, or its index names.
    private static List<String> indexNames(List<?> targetIndexes) {
        return targetIndexes.stream().map(index -> index instanceof Document doc ? doc.getString("name") : String.valueOf(index)).toList();
    }

    /**
     * Shows an error dialog on the main window's shell; because it takes a single String, it can
     * serve as the validator's message callback.
     */
    static void showFailure(String s) {
        MessageDialogs.showErrorDialog(AppWindow.getShell(), "Process failed.", s);
    }

    /**
     * Marks the target's copy status as in progress and runs the copy command.
     */
    private void startCopy(List<ConnectionIdentity> indexIdentities, ConnectionGroup targetCollection, IndexSink indexSink, List<Document> indexes) {
        // Looks up an open tab for the target's connection, database and collection. If there is
        // no such tab, copyStatus stays null, the status update is skipped, and null is still
        // passed to the completion handler.
        Pair<?, IndexManagerTab> copyStatusPair = TabLookup.findTabByConnection(targetCollection.getConnection(), targetCollection.getDatabaseName(), targetCollection.getCollectionName());
        IndexManagerTab copyStatus = null != copyStatusPair ? copyStatusPair.getSecond() : null;
        // Display task as ongoing
        if (null != copyStatus && CollectionUtils.isNotEmpty(indexIdentities)) {
            updateCopyStatus(copyStatus, indexIdentities, CopyPhase.IN_PROGRESS);
        }

        // The copy runs as a SessionCloseTask over the sink and the filtered indexes; the
        // completion handler receives this copier, the tab, the identities and the target.
        CommandRunner.run(new SessionCloseTask(this, indexSink, indexes), null, new CopyCompletionHandler(this, copyStatus, indexIdentities, targetCollection));
    }

    /**
     * The wording follows the number of selected identities, not how many indexes survived the
     * filters: three identities with one index rejected still count as three.
     */
    static void updateCopyStatus(IndexManagerTab copyStatus, List<ConnectionIdentity> indexIdentities, CopyPhase copyPhase) {
        String messageTemplate = phaseMessage(copyPhase).forCount(indexIdentities.size());
        copyStatus.getStatusBar().update(messageTemplate, copyPhase);
    }

    private static PhaseMessage phaseMessage(CopyPhase phase) {
        // Each copy phase maps to a single-index and a multi-index wording. INFO has no copy
        // wording, so passing it throws IllegalArgumentException.
        return switch (phase) {
            case IN_PROGRESS -> new PhaseMessage("Copying index is in progress", "Copying indexes are in progress");
            case SUCCESS -> new PhaseMessage("Copied index successfully", "Copied indexes successfully");
            case FAILED -> new PhaseMessage("Copy index failed", "Copying indexes failed");
            case INFO -> throw new IllegalArgumentException("INFO is not an index-copy phase");
        };
    }

    // Selects the target collection in the tree and marks the copy as successful
    void finishCopy(List<ConnectionIdentity> indexIdentities, ConnectionGroup targetCollection, IndexManagerTab copyStatus) {
        OpenConnectionsTreeView treeView = appWindow.getTreeView();

        ConnectionTreeNode targetConnection = treeView.getConnectionNode(targetCollection.getConnection());
        // If the target's connection has no node in the tree, the method ends here, and the status
        // bar is not set to success either.
        if (targetConnection == null) return;

        copyIndexToTarget(treeView, targetConnection, targetCollection);

        // The tab may have closed during the copy, so liveness is checked again; the index list is
        // refreshed before the success message is posted.
        if (SwtUtils.isLive(copyStatus) && CollectionUtils.isNotEmpty(indexIdentities)) {
            copyStatus.refreshIndexes(null);
            updateCopyStatus(copyStatus, indexIdentities, CopyPhase.SUCCESS);
        }
    }

    /**
     * Walks from the connection to the database to the collection by name and selects that node;
     * if any level is missing, it returns quietly with nothing selected.
     */
    private static void copyIndexToTarget(OpenConnectionsTreeView treeView, ConnectionTreeNode targetConnection, ConnectionGroup connectionGroup) {
        DatabaseNode database = targetConnection.findDatabase(connectionGroup.getDatabaseName());
        if (database == null) return;

        CollectionNode collection = database.findCollection(connectionGroup.getCollectionName());
        if (collection == null) return;

        treeView.setSelectedItem(collection, true);
    }
}
