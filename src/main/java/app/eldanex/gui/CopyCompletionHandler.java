package app.eldanex.gui;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;

import t3.eldanex.gui.index.IndexManagerTab;
import t3.eldanex.gui.status.CopyPhase;
import t3.utils.connlist.ConnectionGroup;
import t3.utils.connlist.ConnectionIdentity;
import t3.utils.gui.connection.MessageDialogs;
import t3.utils.swt.SwtUtils;
import t3.utils.tasks.base.AbstractTask;

/**
 * Ends a copy of indexes on the UI thread: on success the target collection is selected and its
 * index tab told; on failure the tab shows the failed phase and the error is shown.
 */
final class CopyCompletionHandler extends AbstractTask {
    private final IndexCopier outer;
    private final IndexManagerTab copyStatus;
    private final List<ConnectionIdentity> indexIdentities;
    private final ConnectionGroup targetCollection;

    CopyCompletionHandler(IndexCopier outer, IndexManagerTab copyStatus, List<ConnectionIdentity> indexIdentities, ConnectionGroup targetCollection) {
        this.outer = outer;
        this.copyStatus = copyStatus;
        this.indexIdentities = indexIdentities;
        this.targetCollection = targetCollection;
    }

    @Override
    public void run() {
        // On failure, the index tab is marked failed only if it is still live and there are
        // indexes to mark; the error dialog is shown either way.
        if (hasFailed()) {
            if (SwtUtils.isLive(copyStatus) && CollectionUtils.isNotEmpty(indexIdentities)) {
                IndexCopier.updateCopyStatus(copyStatus, indexIdentities, CopyPhase.FAILED);
            }
            MessageDialogs.showException(AppWindow.getShell(), "Failed to copy indexes.", getError());
            // Returning here keeps finishCopy from running after a failed copy.
            return;
        }
        // On success, the target selection and the tab update are left to the copier.
        outer.finishCopy(indexIdentities, targetCollection, copyStatus);
    }
}
