/*
 * Copies selected index nodes from the connections tree into the controller's shared history
 * collection, and pastes that collection into a target group. Both copy paths replace
 * controller.history with a new IndexCollection, so only the latest copy is kept. pasteCopy reads
 * whatever the last copy left there, and the helper decides whether it fits the target. Copy and
 * single-item paste return early unless the copy-tree-items feature is permitted for the tree's
 * shell.
 */
package app.eldanex.gui;

import static app.utils.PermissionChecker.isAllowed;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;

import t3.eldanex.gui.usage.UsageEvent;
import t3.eldanex.gui.usage.UsageTracker;
import app.utils.Feature;
import t3.utils.connlist.ConnectionGroup;
import t3.utils.connlist.ConnectionIdentity;
import t3.utils.connlist.IndexNode;
import t3.utils.logging.TelemetryReporter;

public final class IndexCopyPasteHandler
{
    private final OpenConnectionsTreeView controller;
    private final AppWindow appWindow;
    private final Tree tree;

    IndexCopyPasteHandler(OpenConnectionsTreeView controller,
                              AppWindow win, Tree tree)
    {
        this.controller = controller;
        this.appWindow = win;
        this.tree = tree;
    }

    public void copySelected()
    {
        Shell shell = tree.getShell();
        if (!isAllowed(shell, Feature.COPY_CONNECTION_TREE_ITEMS))
            return;

        Object[] selected = controller.getSelectedData();
        if (selected == null || selected.length == 0)
            return;

        // The new collection is built before the loop, so any earlier copy is discarded even when
        // this copy is cancelled part way.
        controller.history = new IndexCollection();
        for (Object o : selected)
        {
            if (o instanceof IndexNode)
            {
                IndexNode indexNode = (IndexNode) o;
                IndexCopyHelper.addIndexIfUnique(controller.history,
                    new ConnectionIdentity(
                        indexNode.getConnection(),
                        indexNode.getDatabaseName(),
                        indexNode.getCollectionName(),
                        indexNode.getIndexName()));
                // One usage event is recorded per index node, while telemetry and the help message
                // below happen once per successful copy.
                UsageTracker.getInstance().record(UsageEvent.INDEX_COPIED);
            }
            else
            {
                // Only index nodes can be copied; any other item cancels the copy
                controller.history.indexes.clear();
                return;
            }
        }

        TelemetryReporter.INSTANCE.logIndexCopy();
        IndexCopyHelper.showCopyIndexesHelp();
    }

    public void pasteItem(ConnectionIdentity item)
    {
        Shell shell = tree.getShell();
        if (!isAllowed(shell, Feature.COPY_CONNECTION_TREE_ITEMS))
            return;

        // When the helper's check on the four coordinates fails, the history is left as it was and
        // nothing is logged.
        if (IndexCopyHelper.isConnectionReady(
            item.getConnection(), item.getDatabaseName(),
            item.getCollectionName(), item.getIndexName()))
        {
            controller.history = new IndexCollection();
            IndexCopyHelper.addIndexIfUnique(controller.history, item);
            TelemetryReporter.INSTANCE.logIndexCopy();
            IndexCopyHelper.showCopyIndexesHelp();
        }
    }

    public void pasteCopy(ConnectionGroup target)
    {
        // When the helper refuses, nothing is logged or pasted. Otherwise the layout helper copies
        // the stored indexes into the target.
        if (!IndexCopyHelper.canPasteIndexes(
            controller.history, target.getConnection(), target.getDatabaseName(),
            target.getCollectionName(), target.getItems()))
            return;
        TelemetryReporter.INSTANCE.logIndexPaste();
        appWindow.getLayoutHelper().copyItems(controller.history.indexes, target);
    }
}
