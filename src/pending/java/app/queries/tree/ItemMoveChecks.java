/*
 * Static checks used around moving tree items. confirmReplaceAndMove asks the store twice, first
 * about the replaced items and then about the moved ones, and stops at the first refusal.
 * isSameKind decides whether an origin node fits at a target. logSelectionChange records git
 * telemetry after a drop that succeeded and returns the result unchanged.
 */
package app.queries.tree;

import java.util.ArrayList;
import java.util.List;

import app.eldanex.gui.AppWindow;
import t3.git.LocalGitRepo;
import app.utils.connman.ConnectionStore;
import t3.utils.logging.TelemetryReporter;

public class ItemMoveChecks {

    static boolean confirmReplaceAndMove(ConnectionStore store, List removed, List added) {
        // The store gets fresh ArrayList copies of the lists; the "Moving" prompt is shown only if
        // "Replacing" is confirmed.
        boolean result = store.confirm(new ArrayList(removed), AppWindow.getShell(), "Replacing");
        if (result)
            result = store.confirm(new ArrayList(added), AppWindow.getShell(), "Moving");
        return result;
    }

    public static boolean isSameKind(TreeNode target, TreeNode origin, String prefix) {
        // A null prefix or an origin under the Access Manager tree never counts as the same kind.
        // Otherwise the classes must match, or the target must be a container whose canContain
        // accepts the origin.
        if (prefix == null || origin.getRoot() instanceof AccessManagerFolderNode) return false;
        return target.getClass().equals(origin.getClass()) || target instanceof QueryContainer && ((QueryContainer) target).canContain(origin);
    }

    static boolean logSelectionChange(QueryTreeDragDrop queryTreeDragDrop, boolean result, Object target, boolean isCopy) {
        if (!result) return result;
        ContainerNode targetRoot = target instanceof TreeNode ? ((TreeNode) target).findOwnerRoot() : null;
        // True when a selected node's root is a LocalGitRepo other than the target's owner
        // container, that is, when items leave a repository.
        boolean containsOriginRepo = queryTreeDragDrop.viewer.getStructuredSelection()
                .toList().stream()
                .anyMatch(o -> o instanceof TreeNode && ((TreeNode) o).getRoot() instanceof LocalGitRepo && !((TreeNode) o).getRoot().equals(targetRoot));
        if (targetRoot instanceof LocalGitRepo)
            TelemetryReporter.INSTANCE.logGitAddItemToRepo();
        // A copy leaves the source in place, so removal from a repository is logged only for
        // moves.
        if (!isCopy && containsOriginRepo)
            TelemetryReporter.INSTANCE.logGitRemoveItemFromRepo();

        return result;
    }
}
